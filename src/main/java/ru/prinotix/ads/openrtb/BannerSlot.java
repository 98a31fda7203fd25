/*
 * Describes a banner ad slot with a width, height, block lists, allowed MIME types and an optional
 * extension, and turns it into JSON. The public constructor creates the slot's Impression and
 * registers it through setImpression; the Impression's ID is assigned later, when the slot is
 * added to a BidRequest. toJSON checks the size and emits only non-empty lists. writeToParcel and
 * the Parcel constructor must keep the same field order.
 */
package ru.prinotix.ads.openrtb;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A format of a banner ad
 * 
 */
public class BannerSlot extends Slot implements Parcelable {

    /**
     * Rebuilds a BannerSlot from a Parcel. A JSONException from the stored extension text is
     * rethrown as a RuntimeException, because createFromParcel cannot declare checked exceptions.
     */
    @SuppressWarnings("unused")
    public static final Parcelable.Creator<BannerSlot> CREATOR = new Parcelable.Creator<BannerSlot>() {
        @Override
        public BannerSlot createFromParcel(Parcel in) {
            try {
                return new BannerSlot(in);
            } catch (JSONException e) {
                throw new RuntimeException("Cannot deserialize BidRequest");
            }
        }

        @Override
        public BannerSlot[] newArray(int size) {
            return new BannerSlot[size];
        }
    };
    /**
     * Width of the banner slot
     */
    private int width;

    /**
     * Height of the banner slot
     */
    private int height;

    /**
     * Blocked advertiser categories using the IAB content categories.
     */
    private List<String> blockedCategories = new ArrayList<String>();

    /**
     * Blocked advertisers.
     */
    private List<String> blockedAdvertisiers = new ArrayList<String>();

    /**
     * Content MIME types supported.
     */
    private List<String> allowedMimeTypes = new ArrayList<String>();

    /**
     * Extension object, sent as "ext".
     */
    private JSONObject extension;

    /**
     * Create an instance of a banner slot
     */
    public BannerSlot(int width, int height) {
        super();
        // The Impression is built with a reference back to this slot; BidRequest.getSlots later
        // reads slots back through Impression.getSlot.
        setImpression(new Impression(this));
        this.width = width;
        this.height = height;
    }

    /**
     * Reads fields in writeToParcel order. The extension is preceded by a presence byte, where 0
     * means absent, and is stored as its JSON text.
     */
    protected BannerSlot(Parcel in) throws JSONException {
        width = in.readInt();
        height = in.readInt();

        blockedCategories = new ArrayList<String>();
        in.readList(blockedCategories, null);

        blockedAdvertisiers = new ArrayList<String>();
        in.readList(blockedAdvertisiers, null);

        allowedMimeTypes = new ArrayList<String>();
        in.readList(allowedMimeTypes, null);

        extension = in.readByte() != 0 ? new JSONObject(in.readString()) : null;
    }

    /**
     * Held by reference and sent as "ext" exactly as given; null removes it from the output.
     */
    void setExtension(JSONObject extension) {
        this.extension = extension;
    }

    /**
     * Rejects a non-positive size before building anything. For example, a 320x0 slot throws
     * InvalidRequestException with "Invalid banner size: 320x0". Width and height pass through
     * pxToDp before being written as "w" and "h".
     */
    JSONObject toJSON() throws InvalidRequestException, JSONException {
        if (width <= 0 || height <= 0)
            throw new InvalidRequestException("Invalid banner size: " + width + "x" + height);

        JSONObject result = new JSONObject();

        result.put("w", pxToDp(width));
        result.put("h", pxToDp(height));

        // Each list is sent only when non-empty, so an empty block list adds no key rather than an
        // empty array.
        if (blockedCategories.size() > 0)
            result.put("bcat", new JSONArray(blockedCategories));
        if (blockedAdvertisiers.size() > 0)
            result.put("badv", new JSONArray(blockedAdvertisiers));
        if (allowedMimeTypes.size() > 0)
            result.put("mimes", new JSONArray(allowedMimeTypes));
        if (extension != null)
            result.put("ext", extension);

        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(width);
        dest.writeInt(height);

        dest.writeList(blockedCategories);
        dest.writeList(blockedAdvertisiers);
        dest.writeList(allowedMimeTypes);

        // A presence byte comes before the JSON text so the reader knows whether a string follows.
        if (extension == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeString(extension.toString());
        }
    }

    @Override
    public String toString() {
        return "BannerSlot [width=" + width + ", height=" + height + ", "
                + (blockedCategories != null ? "blockedCategories=" + blockedCategories + ", " : "")
                + (blockedAdvertisiers != null ? "blockedAdvertisiers=" + blockedAdvertisiers + ", " : "")
                + (allowedMimeTypes != null ? "allowedMimeTypes=" + allowedMimeTypes + ", " : "")
                + (extension != null ? "extension=" + extension : "") + "]";
    }

    /**
     * Uses the impression's ID rather than the Impression object, together with the lists and the
     * size; the extension is not included, just as equals does not compare it.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((getImpression() == null) ? 0 : getImpression().getId().hashCode());
        result = prime * result + ((allowedMimeTypes == null) ? 0 : allowedMimeTypes.hashCode());
        result = prime * result + ((blockedAdvertisiers == null) ? 0 : blockedAdvertisiers.hashCode());
        result = prime * result + ((blockedCategories == null) ? 0 : blockedCategories.hashCode());
        result = prime * result + height;
        result = prime * result + width;
        return result;
    }

    /**
     * Checks Slot equality first, then requires the same impression ID. Two banners with the same
     * size and lists still differ when they hold different impressions, for example with IDs "0"
     * and "1".
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        if (!(obj instanceof BannerSlot))
            return false;
        BannerSlot other = (BannerSlot) obj;
        if (!other.getImpression().getId().equals(getImpression().getId()))
            return false;
        if (allowedMimeTypes == null) {
            if (other.allowedMimeTypes != null)
                return false;
        } else if (!allowedMimeTypes.equals(other.allowedMimeTypes))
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
        if (height != other.height)
            return false;
        if (width != other.width)
            return false;
        return true;
    }
}
