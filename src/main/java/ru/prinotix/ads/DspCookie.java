/*
 * Pairs a domain with a JSON cookie object. Rows in the cookies table store the JSON as text, and
 * it is parsed back when a row is read.
 */
package ru.prinotix.ads;

import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

public class DspCookie {
    
    private String domain;
    private JSONObject cookie;
    
    public DspCookie(String domain, JSONObject cookie) {
        this.domain = domain;
        this.cookie = cookie;
    }
    
    /**
     * Expects domain in column 0 and JSON text in column 1; invalid JSON is rethrown unchecked.
     */
    DspCookie(Cursor c) {
        try {
            this.domain = c.getString(0);
            this.cookie = new JSONObject(c.getString(1));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }
    
    String getDomain() {
        return domain;
    }
    
    String getCookie() {
        return cookie.toString();
    }
    
    JSONObject getCookieAsJson() {
        return cookie;
    }
    
}
