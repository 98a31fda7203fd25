/*
 * Checks how a bid request turns its ad slots into OpenRTB JSON. Each slot becomes one imp entry
 * carrying the slot's id, sizes go out in dp, and a video slot adds fixed mime, protocol and
 * delivery lists. The appkey under ext is the secret passed to AdsManager in setup. The tests also
 * check that a request with no slot, or with a banner of width zero, is refused, that a banner
 * read from a Parcel keeps its blocked lists, and that a parcelled request survives the round trip
 * unchanged.
 */
package ru.prinotix.ads.openrtb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import android.os.Parcel;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ru.prinotix.ads.AdsSandbox;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class BidRequestTest {

    @Before
    public void initializeAdsManagerWithThisApplication() throws Exception {
        // AdsSandbox drops the AdsManager and tracker state an earlier test left in the shared
        // sandbox, so this initialize call takes effect.
        AdsSandbox.freshAdsManager().initialize(RuntimeEnvironment.getApplication(), "app-id", "app-secret");
    }

    @Test
    public void bannerAndVideoSlotsBecomeImpressionsInDp() throws Exception {
        // Under the xhdpi qualifier the density is 2, which halves each pixel size: 640x100
        // becomes 320x50 and 1280x720 becomes 640x360.
        BidRequest request = new BidRequest();
        Slot banner = new BannerSlot(640, 100);
        VideoSlot video = new VideoSlot(1280, 720);
        video.setStartDelay(VideoSlot.GENERIC_MID_ROLL);
        request.addSlot(banner);
        request.addSlot(video);

        JSONObject json = request.toJSON();
        JSONArray imp = json.getJSONArray("imp");
        assertEquals(2, imp.length());

        assertEquals(banner.getId(), imp.getJSONObject(0).getString("id"));
        assertEquals("{\"w\":320,\"h\":50}", imp.getJSONObject(0).getJSONObject("banner").toString());
        assertFalse(imp.getJSONObject(0).has("video"));

        assertEquals(video.getId(), imp.getJSONObject(1).getString("id"));
        assertNotEquals(banner.getId(), video.getId());
        JSONObject v = imp.getJSONObject(1).getJSONObject("video");
        assertEquals(640, v.getInt("w"));
        assertEquals(360, v.getInt("h"));
        // The slash appears as \/ because Android's org.json escapes it when writing a string.
        assertEquals("[\"video\\/mp4\"]", v.getJSONArray("mimes").toString());
        assertEquals("[3,6]", v.getJSONArray("protocol").toString());
        assertEquals(-1, v.getInt("startdelay"));
        assertEquals("[2]", v.getJSONArray("delivery").toString());

        assertEquals("app-secret", json.getJSONObject("ext").getString("appkey"));
        // No user data was given in this test, so the request has no user object.
        assertFalse(json.has("user"));
    }

    @Test
    public void invalidSlotOrNoSlotCannotBeSent() throws Exception {
        // The failure must be an InvalidRequestException thrown by toJSON itself, not some later
        // error.
        try {
            new BidRequest().toJSON();
            fail("a request without impressions was serialized");
        } catch (InvalidRequestException expected) {
        }
        BidRequest request = new BidRequest();
        request.addSlot(new BannerSlot(0, 50));
        try {
            request.toJSON();
            fail("a banner without width was serialized");
        } catch (InvalidRequestException expected) {
        }
    }

    @Test
    public void blockedCategoriesAndAdvertisersOfABannerGoUnderTheirOwnKeys() throws Exception {
        // Values go in the order BannerSlot's CREATOR reads them: width, height, blocked
        // categories, blocked advertisers, an empty third list and a zero byte. The position is
        // rewound to 0 before reading.
        Parcel parcel = Parcel.obtain();
        parcel.writeInt(640);
        parcel.writeInt(100);
        parcel.writeList(Arrays.asList("IAB25"));
        parcel.writeList(Arrays.asList("advertiser.example"));
        parcel.writeList(Arrays.asList());
        parcel.writeByte((byte) 0);
        parcel.setDataPosition(0);
        BannerSlot banner = BannerSlot.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        // Only bcat and badv are expected as extra keys; the empty list and the zero byte add
        // nothing.
        assertEquals("{\"w\":320,\"h\":50,\"bcat\":[\"IAB25\"],\"badv\":[\"advertiser.example\"]}",
                banner.toJSON().toString());
    }

    @Test
    public void parcelledRequestKeepsItsSlotsAndImpressionIds() throws Exception {
        BidRequest request = new BidRequest();
        request.addSlot(new BannerSlot(640, 100));
        request.addSlot(new VideoSlot(1280, 720));

        Parcel parcel = Parcel.obtain();
        // writeValue and readValue take the Parcelable path, so the copy is rebuilt through
        // BidRequest's CREATOR with the given class loader.
        parcel.writeValue(request);
        parcel.setDataPosition(0);
        BidRequest copy = (BidRequest) parcel.readValue(BidRequest.class.getClassLoader());
        parcel.recycle();

        assertEquals(request, copy);
        // The second slot carries the id "1", and that id must survive the copy so bids for it
        // still match.
        assertEquals("1", copy.getSlots().get(1).getId());
        assertEquals(request.toJSON().getJSONArray("imp").toString(), copy.toJSON().getJSONArray("imp").toString());
    }
}
