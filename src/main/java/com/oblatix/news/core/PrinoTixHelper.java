/*
 * Builds banner settings. The app id and secret come from string resources; only when both are
 * non-empty are per-banner flags and intervals fetched as JSON over HTTP for this package name.
 * The request runs on the calling thread inside getSettings. Any failure is logged and the
 * defaults are kept.
 */
package com.oblatix.news.core;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONObject;

import ru.solnonix.shared.HttpUtils;

public class PrinoTixHelper {
    private static final String TAG = "NEWS-PrinoTixHelper";

    /**
     * Defaults have every banner disabled, so isEnabled stays false unless the fetched settings
     * turn one on.
     */
    public static class PrinoTixSettings {
        public String appId = null;
        public String appSecret = null;

        public boolean fsBannerEnable = false;
        public long fsBannerInterval = 300;

        public boolean bannerInListEnable = false;
        public long bannerInListRefreshInterval = 30;
        public boolean bannerInListShowAtTop = false;
        public double bannerInListAspectRatio = 9.6; // (width / height)

        public boolean bannerInTextEnable = false;
        public long bannerInTextRefreshInterval = 30;
        public boolean bannerInTextShowAtTop = false;
        public double bannerInTextAspectRatio = 9.6; // (width / height)

        /**
         * Needs both credentials and at least one enabled banner kind.
         */
        public boolean isEnabled() {
            return !TextUtils.isEmpty(appId) && !TextUtils.isEmpty(appSecret) &&
                    (fsBannerEnable || bannerInListEnable || bannerInTextEnable);
        }
    }

    public static PrinoTixSettings getSettings(Context context) {
        PrinoTixSettings res = new PrinoTixSettings();
        res.appId = context.getString(R.string.prinotix_app_id);
        res.appSecret = context.getString(R.string.prinotix_app_secret);

        if (!TextUtils.isEmpty(res.appId) && !TextUtils.isEmpty(res.appSecret)) {
            try {
                // The path ends with the package name, so each app gets its own settings document.
                HttpGet get = new HttpGet("http://admin.adsettings.example/prinotix-ctl/" + context.getPackageName());
                String resp = HttpUtils.readHttpResponseAsString(get);
                JSONObject json = new JSONObject(resp);

                // A missing section leaves its fields at their defaults.
                JSONObject bannerInList = json.optJSONObject("banner_in_list");
                JSONObject bannerInText = json.optJSONObject("banner_in_text");
                JSONObject fullScreenBanner = json.optJSONObject("full_screen_banner");

                if (bannerInList != null) {
                    // A missing "enable" reads as false. The aspect-ratio and interval fallbacks
                    // match the field defaults.
                    res.bannerInListEnable = bannerInList.optBoolean("enable");
                    res.bannerInListAspectRatio = bannerInList.optDouble("aspect_ratio", 9.6);
                    res.bannerInListRefreshInterval = bannerInList.optLong("refresh_interval", 30);
                    res.bannerInListShowAtTop = bannerInList.optBoolean("at_top");
                }

                if (bannerInText != null) {
                    res.bannerInTextEnable = bannerInText.optBoolean("enable");
                    res.bannerInTextAspectRatio = bannerInText.optDouble("aspect_ratio", 9.6);
                    res.bannerInTextRefreshInterval = bannerInText.optLong("refresh_interval", 30);
                    res.bannerInTextShowAtTop = bannerInText.optBoolean("at_top");
                }

                if (fullScreenBanner != null) {
                    res.fsBannerEnable = fullScreenBanner.optBoolean("enable");
                    res.fsBannerInterval = fullScreenBanner.optLong("show_interval", 300);
                }
            } catch (Exception ex) {
                Log.w(TAG, "Couldn't get prinotix settings", ex);
            }
        }

        return res;
    }
}
