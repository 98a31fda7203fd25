/*
 * Collects what one ad request needs and renders it as OpenRTB JSON: impressions from added slots,
 * app and device details, an optional user, the auction type, a time limit, block lists and an
 * extension. A new request gets a random UUID and eagerly built App and Device objects, while the
 * user and extension are created on first access. Each added slot's impression gets the next
 * sequential ID from a counter that is also parceled. toJSON requires at least one impression and
 * adds the publisher app ID and secret from AdsManager to the extension.
 */
package ru.prinotix.ads.openrtb;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.prinotix.ads.AdsManager;

/**
 * Request for advertisement.
 * 
 */
public class BidRequest implements Parcelable {

    /**
     * Any failure while reading, including a malformed extension string, is wrapped in a
     * RuntimeException that keeps the cause.
     */
    @SuppressWarnings("unused")
    public static final Parcelable.Creator<BidRequest> CREATOR = new Parcelable.Creator<BidRequest>() {
        @Override
        public BidRequest createFromParcel(Parcel in) {
            try {
                return new BidRequest(in);
            } catch (Exception e) {
                throw new RuntimeException("Cannot deserialize BidRequest", e);
            }
        }

        @Override
        public BidRequest[] newArray(int size) {
            return new BidRequest[size];
        }
    };

    /**
     * Unique ID of the bid request.
     */
    private String requestId;

    /**
     * Counter to assign new unique impression ID
     */
    private int nextImpressionId = 0;

    /**
     * Array of {@link Impression} objects of this request.
     */
    private List<Impression> impressions = new ArrayList<Impression>();

    /**
     * Details about the app in which the Slot will be shown.
     */
    private App app;

    /**
     * Details about the hardware and capabilities of the client device.
     */
    private Device device;

    /**
     * Details about the human user of the device; the advertising audience.
     */
    private User user;

    /**
     * Auction type of opportunity
     */
    private AuctionType auctionType = AuctionType.SECOND_PRICE;

    /**
     * Maximum time in milliseconds the exchange allows for a bid responses to
     * this request, optional.
     */
    private long tmax;

    /**
     * Blocked advertiser categories using the IAB content categories.
     */
    private List<String> blockedCategories = new ArrayList<String>();

    /**
     * Blocked advertisers.
     */
    private List<String> blockedAdvertisiers = new ArrayList<String>();

    /**
     * Extension object, sent as "ext".
     */
    private JSONObject extension;

    /**
     * Create a new bid request
     */
    public BidRequest() {
        // The random UUID gives each request its own ID, and App reads the application details at
        // this point.
        requestId = UUID.randomUUID().toString();

        app = new App();
        device = new Device();
    }

    /**
     * Reads fields in the order writeToParcel writes them. The counter is restored so slots added
     * after the round trip do not reuse earlier impression IDs.
     */
    private BidRequest(Parcel in) throws JSONException {
        requestId = in.readString();
        nextImpressionId = in.readInt();
        impressions = new ArrayList<Impression>();
        in.readList(impressions, Impression.class.getClassLoader());

        app = (App) in.readValue(App.class.getClassLoader());
        device = (Device) in.readValue(Device.class.getClassLoader());
        user = (User) in.readValue(User.class.getClassLoader());
        auctionType = (AuctionType) in.readValue(AuctionType.class.getClassLoader());
        tmax = in.readLong();

        blockedCategories = new ArrayList<String>();
        in.readList(blockedCategories, null);
        blockedAdvertisiers = new ArrayList<String>();
        in.readList(blockedAdvertisiers, null);
        extension = in.readByte() == 0 ? null : new JSONObject(in.readString());
    }

    /**
     * Assigns the current counter value as a string ID, then increments it; three added slots get
     * the IDs "0", "1" and "2". Adding the same slot twice adds its impression twice and gives it
     * a second, new ID.
     */
    void addImpression(Impression impression) {
        impression.setId(Integer.toString(nextImpressionId++));
        impressions.add(impression);
    }

    /**
     * Add a new {@link Slot} to a request
     * 
     * @param slot
     */
    public void addSlot(Slot slot) {
        addImpression(slot.getImpression());
    }

    /**
     * Returns a read-only view of the live list, so it also reflects impressions added later.
     */
    List<Impression> getImpressions() {
        return Collections.unmodifiableList(impressions);
    }

    /**
     * Get a list of all slots associated with this request
     * 
     * @return
     */
    public List<Slot> getSlots() {
        // Builds a new list on each call, in the order the slots were added.
        ArrayList<Slot> slots = new ArrayList<Slot>();
        for (Impression i : impressions) {
            slots.add(i.getSlot());
        }
        return slots;
    }

    /**
     * @see App ru.prinotix.ads.openrtb
     * @return
     */
    public App getApp() {
        return app;
    }

    /**
     * @see User ru.prinotix.ads.openrtb
     * @return
     */
    public User getUser() {
        if (user == null)
            user = new User();
        return user;
    }

    public Location getUserLocation() {
        return device.getGeo().getLocation();
    }

    /**
     * Extension object of the request, created on first access.
     * 
     * @return
     */
    public JSONObject getExtension() {
        // Created lazily so callers can add their own keys before toJSON; toJSON later writes its
        // credential keys into this same object.
        if (extension == null) {
            extension = new JSONObject();
        }
        return extension;
    }

    JSONObject toJSON() throws InvalidRequestException, JSONException {

        // Fails before any JSON is built when no slot has been added.
        if (impressions.size() == 0)
            throw new InvalidRequestException(
                    "At least one impression is required for a valid request. Add Impression to your BidRequest.");

        JSONObject result = new JSONObject();
        result.put("id", requestId);

        // Each impression serializes itself, and its exceptions, such as an invalid banner size,
        // stop the whole request.
        JSONArray imp = new JSONArray();
        for (Impression i : impressions)
            imp.put(i.toJSON());
        result.put("imp", imp);

        if (app != null)
            result.put("app", app.toJSON());

        if (device != null)
            result.put("device", device.toJSON());

        if (user != null)
            result.put("user", user.toJSON());

        // Second price is the default and is not sent
        if (auctionType != AuctionType.SECOND_PRICE)
            result.put("at", auctionType.value);

        // Zero means no time limit was set, so "tmax" is left out.
        if (tmax != 0)
            result.put("tmax", tmax);

        if (blockedCategories.size() > 0) // Blocked creative categories
            result.put("bcat", blockedCategories);

        if (blockedAdvertisiers.size() > 0) // Blocked advertisers
            result.put("badv", blockedAdvertisiers);

        // The stored extension is reused and changed in place, so "appid", "appkey" and possibly
        // "logsenabled" stay in it after this call. They are also included if the request is
        // parceled afterwards.
        if (extension == null)
            extension = new JSONObject();

        // Application credentials
        extension.put("appid", AdsManager.getInstance().getPublisherAppId());
        extension.put("appkey", AdsManager.getInstance().getPublisherAppSecret());
        // The flag is sent as 1 only when logging is on and the device is not a test device.
        if (AdsManager.getInstance().isLoggingEnabled() && !AdsManager.getInstance().isTestDevice()) {
            extension.put("logsenabled", 1);
        }

        result.put("ext", extension);

        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Must stay in step with the Parcel constructor. The extension is written as a presence byte
     * followed by its JSON text.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(requestId);
        dest.writeInt(nextImpressionId);
        dest.writeList(impressions);
        dest.writeValue(app);
        dest.writeValue(device);
        dest.writeValue(user);
        dest.writeValue(auctionType);
        dest.writeLong(tmax);
        dest.writeList(blockedCategories);
        dest.writeList(blockedAdvertisiers);
        if (extension == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeString(extension.toString());
        }
    }

    /**
     * Auction type
     */
    private enum AuctionType {
        /** First Price */
        FIRST_PRICE(1),

        /** Second Price */
        SECOND_PRICE(2);
        /**
         * Numeric code sent as "at"; for example, FIRST_PRICE produces "at":1.
         */
        private int value;

        private AuctionType(int n) {
            value = n;
        }
    }

    /**
     * Returns the request JSON, so it throws a RuntimeException when no slot has been added. Like
     * toJSON, it also writes the credential keys into the extension.
     */
    @Override
    public String toString() {
        try {
            return toJSON().toString();
        } catch (Exception e) {
            throw new RuntimeException("Cannot create bid request", e);
        }
    }

    /**
     * Covers the app, auction type, block lists, impressions, counter, tmax and user. The request
     * ID, device and extension are left out, as in equals, so two requests with different IDs can
     * still be equal.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((app == null) ? 0 : app.hashCode());
        result = prime * result + ((auctionType == null) ? 0 : auctionType.hashCode());
        result = prime * result + ((blockedAdvertisiers == null) ? 0 : blockedAdvertisiers.hashCode());
        result = prime * result + ((blockedCategories == null) ? 0 : blockedCategories.hashCode());
        result = prime * result + ((impressions == null) ? 0 : impressions.hashCode());
        result = prime * result + nextImpressionId;
        result = prime * result + (int) (tmax ^ (tmax >>> 32));
        result = prime * result + ((user == null) ? 0 : user.hashCode());
        return result;
    }

    /**
     * Compares the same fields hashCode uses; the auction type is compared by identity, which is
     * enough because enum constants are singletons.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof BidRequest))
            return false;
        BidRequest other = (BidRequest) obj;
        if (app == null) {
            if (other.app != null)
                return false;
        } else if (!app.equals(other.app))
            return false;
        if (auctionType != other.auctionType)
            return false;
        if (blockedAdvertisiers == null) {
            if (other.blockedAdvertisiers != null)
                return false;
        } else if (!blockedAdvertisiers.equals(other.blockedAdvertisiers))
            return false;
        if (blockedCategories == null) {
            if (other.blockedCategories != null)
                return false;
        } else if (!blockedCategories.equals(other.blockedCategories))
            return false;
        if (impressions == null) {
            if (other.impressions != null)
                return false;
        } else if (!impressions.equals(other.impressions))
            return false;
        if (nextImpressionId != other.nextImpressionId)
            return false;
        if (tmax != other.tmax)
            return false;
        if (user == null) {
            if (other.user != null)
                return false;
        } else if (!user.equals(other.user))
            return false;
        return true;
    }

}
