/*
 * Static access to app settings kept in one private SharedPreferences file: text font size, region
 * id, image preloading and a first-launch sidebar flag. The SharedPreferences instance is cached
 * on first use and then shared by every getter and setter. Only toggleFontSize and setFontSize
 * notify the registered font-size listeners, after the new value is committed. The listener list
 * is a plain static ArrayList with no synchronization.
 */
package com.oblatix.news.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

public final class ApplicationPreferencesHelper {
    private static final String KEY_PREFS = "prefs";

    private static final String KEY_FONT_SIZE = "textFontSize";
    private static final String KEY_PRELOAD_IMAGES = "preloadImages";
    private static final String KEY_FIRST_LAUNCH_SIDEBAR_SHOWN = "firstLaunchSidebarShown";

    private static final String KEY_REGION = "regionId";

    /**
     * Each listener may appear only once and stays referenced here until it is unregistered.
     */
    private static final List<OnFontSizePreferenceChangedListener> sOnFontSizePreferenceChangedListeners =
            new ArrayList<OnFontSizePreferenceChangedListener>();

    public static interface OnFontSizePreferenceChangedListener {
        public void onFontSizePreferenceChanged(int fontSize);
    }

    /**
     * Filled on the first call and reused after that, so later contexts are only checked for null.
     */
    private static SharedPreferences sSharedPreferences = null;

    private static SharedPreferences getSharedPreferences(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Argument 'context' must not be null");
        }

        if (sSharedPreferences == null) {
            // The application context is used, so the cached instance does not hold on to the
            // caller's activity.
            sSharedPreferences = context.getApplicationContext().getSharedPreferences(KEY_PREFS, Context.MODE_PRIVATE);
        }

        return sSharedPreferences;
    }

    public static void registerOnFontSizePreferenceChangedListener(OnFontSizePreferenceChangedListener listener) {
        // A duplicate registration throws rather than being ignored; unregistering an unknown
        // listener throws in the same way.
        if (sOnFontSizePreferenceChangedListeners.contains(listener)) {
            throw new IllegalStateException("This listener is already registered");
        }

        sOnFontSizePreferenceChangedListeners.add(listener);
    }

    public static void unregisterOnFontSizePreferenceChangedListener(OnFontSizePreferenceChangedListener listener) {
        if (!sOnFontSizePreferenceChangedListeners.contains(listener)) {
            throw new IllegalStateException("This listener is not registered");
        }

        sOnFontSizePreferenceChangedListeners.remove(listener);
    }

    private static void notifyFontSizeChanged(int newFont) {
        // The live list is iterated, so a listener must not register or unregister from inside its
        // callback.
        for (OnFontSizePreferenceChangedListener listener : sOnFontSizePreferenceChangedListeners) {
            listener.onFontSizePreferenceChanged(newFont);
        }
    }

    /**
     * Font steps in ascending order: SMALL 6, NORMAL 7, LARGE 9, XLARGE 11. toggleFontSize cycles
     * through them and setFontSize clamps to the range 6 to 11.
     */
    public static final int FONT_SIZE_XLARGE = 11;
    public static final int FONT_SIZE_LARGE = 9;
    public static final int FONT_SIZE_NORMAL = 7;
    public static final int FONT_SIZE_SMALL = 6;

    public static int getCurrentFontSize(Context context) {
        int def = context.getResources().getInteger(R.integer.default_prefs_font_size);
        // A resource default of 0 falls back to FONT_SIZE_LARGE (9).
        if (def == 0) {
            def = FONT_SIZE_LARGE;
        }

        SharedPreferences prefs = getSharedPreferences(context);
        return prefs.getInt(KEY_FONT_SIZE, def);
    }

    public static int toggleFontSize(Context context) {
        int newFont;
        int curFont = getCurrentFontSize(context);
        // Each branch picks the next step above curFont, so a value between steps snaps upward.
        // For example, 7 gives 9, 8 gives 9 and 10 gives 11. A value of 11 or more wraps to 6, and
        // anything below 6 becomes 6.
        if (curFont < FONT_SIZE_SMALL) {
            newFont = FONT_SIZE_SMALL;
        } else if (curFont < FONT_SIZE_NORMAL) {
            newFont = FONT_SIZE_NORMAL;
        } else if (curFont < FONT_SIZE_LARGE) {
            newFont = FONT_SIZE_LARGE;
        } else if (curFont < FONT_SIZE_XLARGE) {
            newFont = FONT_SIZE_XLARGE;
        } else {
            newFont = FONT_SIZE_SMALL;
        }

        SharedPreferences prefs = getSharedPreferences(context);
        // commit writes synchronously, so listeners notified next that read getCurrentFontSize
        // already see newFont.
        prefs.edit().putInt(KEY_FONT_SIZE, newFont).commit();

        notifyFontSizeChanged(newFont);

        return newFont;
    }

    public static void setFontSize(Context context, int fontSize) {
        // Only the range is enforced; a value between steps, such as 8, is stored as given.
        if (fontSize < FONT_SIZE_SMALL) {
            fontSize = FONT_SIZE_SMALL;
        } else if (fontSize > FONT_SIZE_XLARGE) {
            fontSize = FONT_SIZE_XLARGE;
        }

        SharedPreferences prefs = getSharedPreferences(context);
        prefs.edit().putInt(KEY_FONT_SIZE, fontSize).commit();

        notifyFontSizeChanged(fontSize);
    }

    public static String getRegionId(Context context) {
        SharedPreferences prefs = getSharedPreferences(context);
        // Returns null until setRegionId has stored a value.
        return prefs.getString(KEY_REGION, null);
    }

    public static void setRegionId(Context context, String regionId) {
        SharedPreferences prefs = getSharedPreferences(context);
        prefs.edit().putString(KEY_REGION, regionId).commit();
    }

    public static boolean getPreloadImages(Context context) {
        SharedPreferences prefs = getSharedPreferences(context);
        // When nothing has been stored, the default comes from a boolean resource.
        return prefs.getBoolean(KEY_PRELOAD_IMAGES, context.getResources().getBoolean(R.bool.preload_images_by_default));
    }

    public static void setPreloadImages(Context context, boolean preloadImages) {
        SharedPreferences prefs = getSharedPreferences(context);
        prefs.edit().putBoolean(KEY_PRELOAD_IMAGES, preloadImages).commit();
    }

    public static boolean getFirstLaunchSidebarShown(Context context) {
        SharedPreferences prefs = getSharedPreferences(context);
        return prefs.getBoolean(KEY_FIRST_LAUNCH_SIDEBAR_SHOWN, false);
    }

    /**
     * A one-way flag: nothing here ever sets it back to false.
     */
    public static void setFirstLaunchSidebarShown(Context context) {
        SharedPreferences prefs = getSharedPreferences(context);
        prefs.edit().putBoolean(KEY_FIRST_LAUNCH_SIDEBAR_SHOWN, true).commit();
    }
}
