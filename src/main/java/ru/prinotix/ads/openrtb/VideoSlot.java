/*
 * Builds the JSON for a video ad slot from settings collected through setters, and can also be
 * passed between components as a Parcelable. The constructor links a new Impression to the slot
 * and fills in defaults: mp4 only, linear, a maximum duration of 300, the VAST3 and VAST3 wrapper
 * protocols, and progressive delivery. toJSON checks size, durations, start delay and bitrates
 * before it writes anything, and throws InvalidRequestException on the first bad value.
 * writeToParcel and the Parcel constructor must use the same field order. equals and hashCode
 * combine the impression id with the video settings.
 */
package ru.prinotix.ads.openrtb;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoSlot extends Slot implements Parcelable {

    /**
     * Each constant carries the integer code that toJSON writes as "linearity". LINEAR gives 1 and
     * NON_LINEAR gives 2; the enum's ordinal is not used.
     */
    public enum Linearity {
        LINEAR(1),
        NON_LINEAR(2);

        private final int value;

        Linearity(int i) {
            value = i;
        }
    }

    @SuppressWarnings("unused")
    private enum Protocol {
        VAST1(1),
        VAST2(2),
        VAST3(3),
        VAST1WRAPPER(4),
        VAST2WRAPPER(5),
        VAST3WRAPPER(6);

        private final int value;

        Protocol(int i) {
            value = i;
        }
    }

    @SuppressWarnings("unused")
    private enum DeliveryMethod {
        STREAMING(1),
        PROGRESSIVE(2);

        private final int value;

        DeliveryMethod(int i) {
            value = i;
        }
    }

    /**
     * Starts empty and gets "video/mp4" from the constructor; toJSON sends the list as "mimes".
     */
    private List<String> allowedMimeTypes = new ArrayList<String>();
    private Linearity linearity = Linearity.LINEAR;
    /**
     * Stays at 0 unless set; toJSON rejects negative values but still sends 0.
     */
    private int minDuration;
    private int maxDuration;
    /**
     * No setter in this class changes this set, so only the constructor default or a parceled
     * value reaches toJSON.
     */
    private EnumSet<Protocol> responseProtocols;
    private int width;
    private int height;
    /**
     * toJSON accepts 0, positive values and the negative roll markers down to -3; -4 and below are
     * rejected.
     */
    private int startDelay;
    /**
     * A value of 0 means toJSON leaves out "minbitrate"; the same applies to maxBitrate below.
     */
    private int minBitrate;
    private int maxBitrate;
    /**
     * toJSON writes "boxingallowed" only when this is false, and then as 0.
     */
    private boolean boxingAllowed = true;
    private EnumSet<DeliveryMethod> deliveryMethods;
    /**
     * Optional object sent as "ext". A null value leaves the key out, and the field plays no part
     * in equals or hashCode.
     */
    private JSONObject extension;

    /**
     * Marker values for setStartDelay. PRE_ROLL is 0 and the three negatives name generic
     * positions; PAUSE_ROLL at -3 is the lowest delay that toJSON accepts.
     */
    public static final int PRE_ROLL = 0;
    public static final int PAUSE_ROLL = -3;
    public static final int GENERIC_MID_ROLL = -1;
    public static final int GENERIC_POST_ROLL = -2;

    /**
     * The width and height are not checked here. A zero or negative size fails only later, in
     * toJSON, which passes both values through pxToDp before writing "w" and "h".
     */
    public VideoSlot(int width, int height) {
        super();
        // The Impression gets a reference to this slot, and equals and hashCode later read its id.
        setImpression(new Impression(this));
        allowedMimeTypes.add("video/mp4");
        this.width = width;
        this.height = height;
        this.maxDuration = 300;
        responseProtocols = EnumSet.of(Protocol.VAST3, Protocol.VAST3WRAPPER);
        deliveryMethods = EnumSet.of(DeliveryMethod.PROGRESSIVE);
    }

    /**
     * No validation here. For example, setDimensions(0, 250) is stored and makes toJSON throw
     * "Invalid banner size: 0x250".
     */
    public void setDimensions(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setLinearity(Linearity linearity) {
        this.linearity = linearity;
    }

    public void setMinDuration(int minDuration) {
        this.minDuration = minDuration;
    }

    public void setMaxDuration(int maxDuration) {
        this.maxDuration = maxDuration;
    }

    public void setStartDelay(int startDelay) {
        this.startDelay = startDelay;
    }

    public int getStartDelay() {
        return startDelay;
    }

    public void setMinBitrate(int minBitrate) {
        this.minBitrate = minBitrate;
    }

    public void setMaxBitrate(int maxBitrate) {
        this.maxBitrate = maxBitrate;
    }

    void setExtension(JSONObject extension) {
        this.extension = extension;
    }

    /**
     * All checks run before the JSONObject is created, so a failure never returns a partial
     * result. For example, width 320 and height 0 throw "Invalid banner size: 320x0".
     */
    JSONObject toJSON() throws InvalidRequestException, JSONException {

        if (width <= 0 || height <= 0)
            throw new InvalidRequestException("Invalid banner size: " + width + "x" + height);

        if (minDuration < 0)
            throw new InvalidRequestException("Minimal duration cannot be negative (set 0 for blank)");
        if (maxDuration < 0)
            throw new InvalidRequestException("Maximum duration cannot be negative (set 0 for blank)");

        // -3 (PAUSE_ROLL) passes and -4 fails, so the accepted range is -3 and up.
        if (startDelay <= -4)
            throw new InvalidRequestException("Invalid start delay: " + startDelay);

        // Either negative limit fails, and the message shows both, for example "Invalid bitrate
        // limits: -1-500".
        if (minBitrate < 0 || maxBitrate < 0)
            throw new InvalidRequestException("Invalid bitrate limits: " + minBitrate + "-" + maxBitrate);

        JSONObject json = new JSONObject();
        json.put("mimes", new JSONArray(allowedMimeTypes));
        json.put("linearity", linearity.value);
        json.put("minduration", minDuration);
        json.put("maxduration", maxDuration);
        // EnumSet iteration follows declaration order, so the array is always sorted by code.
        JSONArray protocols = new JSONArray();
        for (Protocol p : responseProtocols) {
            protocols.put(p.value);
        }
        json.put("protocol", protocols);
        // Width and height are stored in the units the caller passed and converted only here.
        json.put("w", pxToDp(width));
        json.put("h", pxToDp(height));
        json.put("startdelay", startDelay);
        // Zero counts as not set, so a caller cannot send an explicit bitrate of 0.
        if (minBitrate != 0) {
            json.put("minbitrate", minBitrate);
        }
        if (maxBitrate != 0) {
            json.put("maxbitrate", maxBitrate);
        }
        if (!boxingAllowed) {
            json.put("boxingallowed", 0);
        }

        JSONArray deliveries = new JSONArray();
        for (DeliveryMethod m : deliveryMethods) {
            deliveries.put(m.value);
        }
        json.put("delivery", deliveries);

        if (extension != null) {
            json.put("ext", extension);
        }

        return json;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Enums and EnumSets go through writeValue as serializable values. The extension is
        // written as a presence byte followed by its string form, since JSONObject is not
        // parcelable. The impression is not written.
        dest.writeList(allowedMimeTypes);
        dest.writeValue(linearity);
        dest.writeInt(minDuration);
        dest.writeInt(maxDuration);
        dest.writeValue(responseProtocols);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeInt(startDelay);
        dest.writeInt(minBitrate);
        dest.writeInt(maxBitrate);
        dest.writeByte((byte) (boxingAllowed ? 1 : 0));
        dest.writeValue(deliveryMethods);
        // Flag byte 0 means no extension and 1 means a string follows; the Parcel constructor
        // reads the same flag.
        if (extension == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeString(extension.toString());
        }
    }

    public static final Parcelable.Creator<VideoSlot> CREATOR = new Creator<VideoSlot>() {
        @Override
        public VideoSlot createFromParcel(Parcel source) {
            try {
                return new VideoSlot(source);
            } catch (JSONException e) {
                throw new RuntimeException("Cannot deserialize BidRequest");
            }
        }

        @Override
        public VideoSlot[] newArray(int size) {
            return new VideoSlot[size];
        }
    };

    @SuppressWarnings("unchecked")
    protected VideoSlot(Parcel in) throws JSONException {
        allowedMimeTypes = new ArrayList<String>();
        in.readList(allowedMimeTypes, null);
        linearity = (Linearity) in.readValue(null);
        minDuration = in.readInt();
        maxDuration = in.readInt();
        responseProtocols = (EnumSet<VideoSlot.Protocol>) in.readValue(Protocol.class.getClassLoader());
        width = in.readInt();
        height = in.readInt();
        startDelay = in.readInt();
        minBitrate = in.readInt();
        maxBitrate = in.readInt();
        boxingAllowed = in.readByte() != 0;
        deliveryMethods = (EnumSet<VideoSlot.DeliveryMethod>) in.readValue(DeliveryMethod.class.getClassLoader());
        // Flag 0 restores null; any other value re-parses the stored string into a new JSONObject.
        extension = in.readByte() == 0 ? null : new JSONObject(in.readString());
    }

    @Override
    public String toString() {
        // Null members are left out instead of printed as null; the numeric fields are always
        // shown.
        return "VideoSlot ["
                + (allowedMimeTypes != null ? "allowedMimeTypes=" + allowedMimeTypes + ", " : "")
                + (linearity != null ? "linearity=" + linearity + ", " : "")
                + "minDuration=" + minDuration + ", maxDuration=" + maxDuration + ", "
                + (responseProtocols != null ? "responseProtocols=" + responseProtocols + ", " : "")
                + "width=" + width + ", height=" + height + ", startDelay=" + startDelay + ", minBitrate="
                + minBitrate + ", maxBitrate=" + maxBitrate + ", boxingAllowed=" + boxingAllowed + ", "
                + (deliveryMethods != null ? "deliveryMethods=" + deliveryMethods + ", " : "")
                + (extension != null ? "extension=" + extension : "") + "]";
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((getImpression() == null) ? 0 : getImpression().getId().hashCode());
        result = prime * result
                + ((allowedMimeTypes == null) ? 0 : allowedMimeTypes.hashCode());
        result = prime * result + (boxingAllowed ? 1231 : 1237);
        result = prime * result
                + ((deliveryMethods == null) ? 0 : deliveryMethods.hashCode());
        result = prime * result + height;
        result = prime * result
                + ((linearity == null) ? 0 : linearity.hashCode());
        result = prime * result + maxBitrate;
        result = prime * result + maxDuration;
        result = prime * result + minBitrate;
        result = prime * result + minDuration;
        result = prime * result + ((responseProtocols != null) ? responseProtocols.hashCode() : 0);
        result = prime * result + startDelay;
        result = prime * result + width;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if(this == obj) {
            return true;
        }
        // The Slot part must also match before any video field is compared.
        if(!super.equals(obj)) {
            return false;
        }
        if( !(obj instanceof  VideoSlot)) {
            return false;
        }
        VideoSlot other = (VideoSlot) obj;
        // Two slots with identical settings are still unequal if their impressions have different
        // ids.
        if(!other.getImpression().getId().equals(getImpression().getId())) {
            return false;
        }
        if (allowedMimeTypes == null) {
            if (other.allowedMimeTypes != null)
                return false;
        } else if (!allowedMimeTypes.equals(other.allowedMimeTypes))
            return false;
        if (boxingAllowed != other.boxingAllowed)
            return false;
        if (deliveryMethods == null) {
            if (other.deliveryMethods != null)
                return false;
        } else if (!deliveryMethods.equals(other.deliveryMethods))
            return false;
        if (height != other.height)
            return false;
        // Enum constants are singletons, so comparing by reference is enough.
        if (linearity != other.linearity)
            return false;
        if (maxBitrate != other.maxBitrate)
            return false;
        if (maxDuration != other.maxDuration)
            return false;
        if (minBitrate != other.minBitrate)
            return false;
        if (minDuration != other.minDuration)
            return false;
        if (responseProtocols == null) {
            if (other.responseProtocols != null)
                return false;
        } else if (!responseProtocols.equals(other.responseProtocols))
            return false;
        if (startDelay != other.startDelay)
            return false;
        if (width != other.width)
            return false;
        return true;
    }
}
