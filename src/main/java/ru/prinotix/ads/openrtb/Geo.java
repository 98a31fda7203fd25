package ru.prinotix.ads.openrtb;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import ru.prinotix.ads.AdsLog;
import ru.prinotix.ads.AdsManager;

/**
 * OpenRTB geo object: the location of the device.
 */
class Geo implements Parcelable {

    /**
     * Location type sent as "type": 1 is GPS or location services.
     */
    private static final int TYPE_LOCATION_SERVICES = 1;

    private Location location;

    /**
     * With lastKnownLocation, takes the newest last known location of the enabled providers. It
     * never throws: without the location permission, or with no fix, the location stays null.
     */
    Geo(boolean lastKnownLocation) {
        if (!lastKnownLocation)
            return;
        try {
            Context context = AdsManager.getInstance().getApplicationContext();
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // Only enabled providers are asked. The fix with the newest time wins, whatever its
            // accuracy.
            for (String provider : manager.getProviders(true)) {
                Location candidate = manager.getLastKnownLocation(provider);
                if (candidate != null && (location == null || candidate.getTime() > location.getTime()))
                    location = candidate;
            }
        } catch (Exception e) {
            // A SecurityException from a missing location permission ends up here.
            AdsLog.w("Cannot retrieve device location", e);
        }
    }

    private Geo(Parcel in) {
        // writeValue also writes null, so a Geo without a location reads back with a null
        // location.
        location = (Location) in.readValue(Location.class.getClassLoader());
    }

    public Location getLocation() {
        return location;
    }

    /**
     * Yields {} when there is no location.
     */
    JSONObject toJSON() throws InvalidRequestException, JSONException {
        JSONObject result = new JSONObject();
        if (location != null) {
            result.put("lat", location.getLatitude());
            result.put("lon", location.getLongitude());
            // Always 1, whichever provider produced the fix.
            result.put("type", TYPE_LOCATION_SERVICES);
        }
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(location);
    }

    public static final Parcelable.Creator<Geo> CREATOR = new Parcelable.Creator<Geo>() {
        @Override
        public Geo createFromParcel(Parcel in) {
            return new Geo(in);
        }

        @Override
        public Geo[] newArray(int size) {
            return new Geo[size];
        }
    };
}
