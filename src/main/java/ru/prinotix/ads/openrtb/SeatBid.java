package ru.prinotix.ads.openrtb;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The bids of one bidder seat in a {@link BidResponse}.
 */
class SeatBid {

    private List<Bid> bids = new ArrayList<Bid>();

    /**
     * "bid" is required, so a missing one throws JSONException.
     */
    SeatBid(JSONObject json) throws JSONException, UnsupportedEncodingException {
        JSONArray arr = json.getJSONArray("bid");
        for (int i = 0; i < arr.length(); i++) {
            bids.add(new Bid(arr.getJSONObject(i)));
        }
    }

    /**
     * The first bid for the impression, or null.
     */
    Bid getBid(String impId) {
        for (Bid bid : bids) {
            if (bid.getImpressionId().equals(impId)) {
                return bid;
            }
        }
        return null;
    }
}
