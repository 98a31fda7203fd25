/*
 * Parses a bid response JSON into its request id, a list of SeatBid objects and DSP cookies, then
 * finds bids by impression id. The "id" and "seatbid" parts are required, and their parse errors
 * go straight to the caller. The cookie part under "ext" is optional, and its failures are only
 * logged and reported.
 */
package ru.prinotix.ads.openrtb;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.prinotix.ads.AdsLog;
import ru.prinotix.ads.DspCookie;
import ru.prinotix.ads.ErrorReporter;

public class BidResponse {

    private String requestId;
    private List<SeatBid> seatBids;
    private List<DspCookie> cookies = new ArrayList<>();

    public BidResponse(JSONObject json) throws JSONException, UnsupportedEncodingException {
        requestId = json.getString("id");
        seatBids = new ArrayList<>();
        JSONArray arr = json.getJSONArray("seatbid");
        for (int i = 0; i < arr.length(); i++) {
            seatBids.add(new SeatBid(arr.getJSONObject(i)));
        }
        try {
            if (!json.isNull("ext")) {
                JSONObject ext = json.getJSONObject("ext");
                JSONObject cookiesJson = null;
                // When both "cookie" and "cookies" exist, the later "cookies" object replaces this
                // one. Each key is a domain mapped to that domain's cookie object.
                if (!ext.isNull("cookie")) {
                    cookiesJson = ext.getJSONObject("cookie");
                }
                if (!ext.isNull("cookies")) {
                    cookiesJson = ext.getJSONObject("cookies");
                }
                if (cookiesJson != null) {
                    Iterator iter = cookiesJson.keys();
                    while (iter.hasNext()) {
                        String domain = (String) iter.next();
                        JSONObject dspCookie = cookiesJson.getJSONObject(domain);
                        DspCookie cookie = new DspCookie(domain, dspCookie);
                        cookies.add(cookie);
                    }
                }
            }
        } catch (Exception e) {
            // Cookie errors are swallowed so that a response with valid bids still builds. Cookies
            // parsed before the failure stay in the list.
            AdsLog.e("Cannot parse cookies!", e);
            ErrorReporter.ParsingError error = new ErrorReporter.ParsingError("", json.toString(), "Cannot parse cookies", e);
            ErrorReporter.getInstance().addError(error);
        }
    }

    public String getRequestId() {
        return requestId;
    }

    /**
     * Scans seat bids in response order and returns the first bid for impId, or null when no seat
     * has one.
     */
    public Bid getBid(String impId) {
        for (SeatBid sb : seatBids) {
            Bid bid = sb.getBid(impId);
            if (bid != null) {
                return bid;
            }
        }
        return null;
    }

    public List<DspCookie> getCookies() {
        return Collections.unmodifiableList(cookies);
    }
}
