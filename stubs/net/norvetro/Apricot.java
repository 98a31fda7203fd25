// Stand-in for the Apricot statistics and ads SDK (not served by a registry): it keeps the current
// section and logs each call; it sends nothing and shows no ads.
package net.norvetro;

import android.content.Context;
import android.util.Log;

public final class Apricot {
    private static final String TAG = "Apricot";

    private static String sCurrentSection;

    private Apricot() {
    }

    public static void init(Context context, boolean testMode) {
        Log.i(TAG, "init testMode=" + testMode);
    }

    public static void sendCustomEvent(String name, boolean immediately) {
        Log.i(TAG, "event " + name);
    }

    public static synchronized void activateSection(Context context, String id, String type, String name) {
        sCurrentSection = id;
        Log.i(TAG, "section " + id + " (" + type + ", " + name + ")");
    }

    public static synchronized void deactivateCurrentSection() {
        Log.i(TAG, "section " + sCurrentSection + " left");
        sCurrentSection = null;
    }

    public static void handleConfigurationChange() {
        Log.i(TAG, "configuration changed");
    }
}
