package ru.prinotix.ads.openrtb;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Response for {@link BidRequest}
 * 
 */
public class Bid {

    /**
     * Bid ID.
     */
    private String id;

    /**
     * Impression ID. This value matches value sent in original
     * {@link BidRequest}
     */
    private String impressionId;

    /**
     * The ad markup, URL-decoded from the "adm" field.
     */
    private String adMarkup;

    Bid(JSONObject json) throws JSONException, UnsupportedEncodingException {

        id = json.getString("id");

        impressionId = json.getString("impid");

        // The markup arrives URL-encoded and is decoded as UTF-8; a missing "id", "impid" or "adm"
        // throws JSONException.
        adMarkup = URLDecoder.decode(json.getString("adm"), "UTF-8");

    }

    /**
     * Bid ID.
     */
    public String getId() {
        return id;
    }

    /**
     * Impression ID. This value matches the ID of an impression in the
     * original {@link BidRequest}
     */
    public String getImpressionId() {
        return impressionId;
    }

    /**
     * The ad markup.
     */
    public String getAdMarkup() {
        return adMarkup;
    }

}
