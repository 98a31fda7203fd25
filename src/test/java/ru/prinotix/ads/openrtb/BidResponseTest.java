/*
 * Checks that a bid response finds the bid for an impression id across all seat bids. The first
 * matching bid wins, so b beats c. Its adm comes back URL-decoded, %3CVAST%3E as <VAST>, and an id
 * with no bid gives null.
 */
package ru.prinotix.ads.openrtb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BidResponseTest {

    @Test
    public void findsTheBidForAnImpressionAcrossSeats() throws Exception {
        BidResponse response = new BidResponse(new JSONObject("{\"id\":\"r1\",\"seatbid\":["
                + "{\"bid\":[{\"id\":\"a\",\"impid\":\"0\",\"adm\":\"first\"}]},"
                + "{\"bid\":[{\"id\":\"b\",\"impid\":\"1\",\"adm\":\"%3CVAST%3E\"},"
                + "{\"id\":\"c\",\"impid\":\"1\",\"adm\":\"later\"}]}]}"));

        assertEquals("a", response.getBid("0").getId());
        Bid bid = response.getBid("1");
        assertEquals("b", bid.getId());
        assertEquals("<VAST>", bid.getAdMarkup());
        assertNull(response.getBid("2"));
    }
}
