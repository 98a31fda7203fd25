package ru.prinotix.ads.openrtb;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One impression of a {@link BidRequest}: its ID and the slot it offers, sent as a "banner" or a
 * "video" object.
 */
class Impression implements Parcelable {

    /**
     * Parcel finds this field by reflection when it reads an Impression back; it only looks unused
     * to the compiler.
     */
    @SuppressWarnings("unused")
    public static final Parcelable.Creator<Impression> CREATOR = new Parcelable.Creator<Impression>() {
        @Override
        public Impression createFromParcel(Parcel in) {
            return new Impression(in);
        }

        @Override
        public Impression[] newArray(int size) {
            return new Impression[size];
        }
    };

    /**
     * Unique ID of the impression within its request.
     */
    private String id;

    /**
     * The slot offered by this impression.
     */
    private Slot slot;

    /**
     * Only keeps the slot, which may not have its size yet.
     */
    Impression(Slot slot) {
        this.slot = slot;
    }

    /**
     * The slot does not parcel its impression, so it is linked back to this one here.
     */
    private Impression(Parcel in) {
        id = in.readString();
        // The slot goes through writeValue and readValue, so the concrete Slot class must be
        // Parcelable to be written at all.
        slot = (Slot) in.readValue(Slot.class.getClassLoader());
        if (slot != null)
            slot.setImpression(this);
    }

    void setId(String id) {
        this.id = id;
    }

    String getId() {
        return id;
    }

    Slot getSlot() {
        return slot;
    }

    JSONObject toJSON() throws InvalidRequestException, JSONException {
        JSONObject result = new JSONObject();
        // Until setId is called, id is null, and org.json's put with a null value leaves "id" out.
        result.put("id", id);

        // A slot of any other type adds neither a "banner" nor a "video" object.
        if (slot instanceof BannerSlot)
            result.put("banner", ((BannerSlot) slot).toJSON());
        else if (slot instanceof VideoSlot)
            result.put("video", ((VideoSlot) slot).toJSON());

        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeValue(slot);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        result = prime * result + ((slot == null) ? 0 : slot.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // instanceof also lets subclasses compare equal, unlike the getClass check in Publisher.
        if (!(obj instanceof Impression))
            return false;
        Impression other = (Impression) obj;
        if (id == null) {
            if (other.id != null)
                return false;
        } else if (!id.equals(other.id))
            return false;
        if (slot == null) {
            if (other.slot != null)
                return false;
        } else if (!slot.equals(other.slot))
            return false;
        return true;
    }
}
