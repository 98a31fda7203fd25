package ru.prinotix.ads;

import android.content.Context;
import android.provider.Settings;

/**
 * Stable ID of this device, sent to the ad servers as "dpidsha1".
 */
public class UDID {

    private static String id;

    /**
     * SHA-1 of Settings.Secure.ANDROID_ID as lowercase hex, computed once. A device without an
     * ANDROID_ID gets the hash of the empty string. AdsManager must hold the application context.
     */
    public static synchronized String id() {
        // Computed once per process, so a later change of ANDROID_ID is not seen until the process
        // restarts.
        if (id == null) {
            Context context = AdsManager.getInstance().getApplicationContext();
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            id = MD5.hash("SHA-1", androidId != null ? androidId : "");
        }
        return id;
    }
}
