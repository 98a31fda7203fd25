/*
 * Keeps the process-wide ad SDK settings in a lazily created singleton: publisher id and secret,
 * log flags, test device ids, global appearance, an optional extra ad network, and the
 * device-dependent default video. initialize(Context) first reads id, secret, log flags and video
 * entries from an XML resource. It then picks the video that fits the screen and passes the
 * results to the five-argument initialize. That overload runs only once: it starts the event,
 * cookie and cache singletons and creates the cache and files directories. It also records whether
 * the screen counts as a tablet. The package-private getters serve the rest of the SDK after that.
 */
package ru.prinotix.ads;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AdsManager {
    private final String SDK_VERSION = "0.31";

    /**
     * Volatile so that a thread reading the field outside the lock in getInstance sees a fully
     * constructed object.
     */
    private static volatile AdsManager instance;

    /**
     * Set once by the five-argument initialize; it stops the XML from being read again and makes
     * later initialize calls return early.
     */
    private boolean initialized = false;
    private Context applicationContext;
    private File cacheDir;
    private File filesDir;
    private String appId;
    private String appSecret;
    private List<DefaultVideo> defaultVideos = new ArrayList<DefaultVideo>();
    private DefaultVideo defaultVideo;
    /**
     * Holds device ids compared against UDID.id(); the set only grows, since nothing here removes
     * entries.
     */
    private TreeSet<String> testDevices = new TreeSet<String>();
    private Appearance appearance = Appearance.DEFAULT;
    private AdNetwork additionalAdNetwork;
    private AdNetwork.AdNetworkConfig additionalAdNetworkConfig;
    private TreeSet<String> adNetworkTestDevices = new TreeSet<String>();
    private boolean isTablet;

    /**
     * Double-checked locking: the field is read into a local once, and the lock is taken only
     * while no instance exists yet. The second check inside the lock stops two racing threads from
     * each creating one.
     */
    public static AdsManager getInstance() {
        AdsManager instance = AdsManager.instance;
        if (instance == null) {
            synchronized (AdsManager.class) {
                instance = AdsManager.instance;
                if (instance == null) {
                    instance = new AdsManager();
                    AdsManager.instance = instance;
                }
            }
        }
        return instance;
    }

    private AdsManager() {}

    /**
     * Settings come from res/xml/prinotix.xml (or vi.xml) and feed the full initialize. Log flags
     * read from the XML pass through unchanged. Once initialized, the XML is not read again.
     */
    public void initialize(Context context) {
        // Parsing has to come before selectDefaultVideo, because it fills defaultVideos, the list
        // the selection walks. Both are skipped after the first successful initialization, so
        // neither the XML nor the video choice is redone.
        if (!initialized) {
            parseSettingsXml(context);
            selectDefaultVideo(context);
        }
        // The XML-derived log flags are passed as arguments, because the called overload
        // overwrites AdsLog's static settings with whatever it receives. On a repeated call this
        // only logs a warning.
        initialize(context, appId, appSecret, AdsLog.logEnabled, AdsLog.lowestLevel);
    }

    public void initialize(Context context, String appId, String appSecret) {
        // Callers that skip the XML get logging on at INFO level.
        initialize(context, appId, appSecret, true, Log.INFO);
    }

    public void initialize(Context context, String appId, String appSecret, boolean loggingEnabled, int logLevel) {
        // The early return keeps the first id, secret and log settings; later values are ignored.
        if (initialized) {
            AdsLog.w("AdsManager.initialize(Context) is called but AdsManager is already initialized");
            return;
        }

        if (context == null) {
            throw new NullPointerException("Context cannot be null");
        }
        // Only the application context is stored, so the singleton does not hold on to an activity
        // passed in by the caller.
        applicationContext = context.getApplicationContext();

        EventsTracker.getInstance().initialize(applicationContext);
        CookieManager.getInstance().initialize(applicationContext);
        AdsCache.getInstance().initialize(applicationContext);

        this.appId = appId;
        this.appSecret = appSecret;

        AdsLog.logEnabled = loggingEnabled;
        AdsLog.lowestLevel = logLevel;

        initialized = true;

        AdsLog.i("Initializing AdsManager\n" +
                        "sdk version = " + SDK_VERSION + "\n" +
                        "app id = " + appId + "\n" +
                        "app secret = ***\n" +
                        "logs level = " + AdsLog.lowestLevel
        );

        // External cache storage is preferred, with internal cache as the fallback; if both are
        // null, cacheDir stays null, and getCacheDir returns null.
        File sdcard = applicationContext.getExternalCacheDir();

        if (sdcard != null) {
            cacheDir = new File(sdcard, "prinotix/");
        } else {
            sdcard = applicationContext.getCacheDir();
            if (sdcard != null) {
                cacheDir = new File(sdcard, "prinotix/");
            }
        }

        filesDir = new File(applicationContext.getFilesDir(), "prinotix/files/");

        if (cacheDir != null) {
            if (cacheDir.exists())
                cacheDir.delete();
            cacheDir.mkdirs();
        }
        filesDir.mkdirs();

        Resources res = applicationContext.getResources();
        // Tablet means both screen sides reach 600dp; at density 2.0 that is 1200px, so a
        // 1200x1920 screen counts and a 1080x1920 one does not.
        int tabletWidthDp = 600;
        int tabletWidthPx = Appearance.dpToPx(res, tabletWidthDp);
        isTablet = res.getDisplayMetrics().widthPixels >= tabletWidthPx && res.getDisplayMetrics().heightPixels >= tabletWidthPx;

        AdsLog.i("This device id is: " + UDID.id() + ".\n To enabled test mode, add \nAdsManager.getInstance().addTestDevice(\"" + UDID.id() + "\");\n call right after AdsManager.getInstance().initialize()");
    }

    public Context getApplicationContext() {
        return applicationContext;
    }

    boolean isInitialized() {
        return initialized;
    }

    private void parseSettingsXml(Context context) {
        Resources resources = context.getResources();
        // Looks up res/xml/prinotix.xml first and falls back to vi.xml; a missing resource gives
        // id 0, and if both are missing initialization fails.
        int settingsResourceId = resources.getIdentifier("prinotix", "xml", context.getPackageName()); //res/xml/prinotix.xml
        if (settingsResourceId == 0) {
            settingsResourceId = resources.getIdentifier("vi", "xml", context.getPackageName()); //fallback: res/xml/vi.xml
        }
        if (settingsResourceId == 0) {
            throw new RuntimeException("Cannot find prinotix.xml in res/xml folder.");
        }

        try {
            XmlResourceParser xrp = resources.getXml(settingsResourceId);
            // tag remembers the element just opened, so each TEXT event can be credited to it.
            int eventType = xrp.next();
            String tag = null;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    tag = xrp.getName();
                    // Each video element adds one entry; missing size attributes default to 0,
                    // which selectDefaultVideo treats as "no size limit".
                    if (tag.equalsIgnoreCase("video")) {
                        DefaultVideo video = new DefaultVideo();
                        video.smallestWidth = xrp.getAttributeIntValue(null, "smallest_width", 0);
                        video.smallestHeight = xrp.getAttributeIntValue(null, "smallest_height", 0);
                        defaultVideos.add(video);
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    // Clearing on every end tag stops text that follows a closing tag from being
                    // credited to the wrong element.
                    tag = null;
                } else if (eventType == XmlPullParser.TEXT) {
                    String text = xrp.getText();
                    if (tag.equalsIgnoreCase("app_id")) {
                        appId = text;
                    } else if (tag.equalsIgnoreCase("app_secret")) {
                        appSecret = text;
                    } else if (tag.equalsIgnoreCase("enabled")) {
                        AdsLog.logEnabled = ParseUtils.objToBoolean(text);
                    } else if (tag.equalsIgnoreCase("level")) {
                        // Level names are matched case-insensitively; any other text falls back to
                        // INFO.
                        if (text.equalsIgnoreCase("verbose"))
                            AdsLog.lowestLevel = Log.VERBOSE;
                        else if (text.equalsIgnoreCase("debug"))
                            AdsLog.lowestLevel = Log.DEBUG;
                        else if (text.equalsIgnoreCase("info"))
                            AdsLog.lowestLevel = Log.INFO;
                        else if (text.equalsIgnoreCase("warn"))
                            AdsLog.lowestLevel = Log.WARN;
                        else if (text.equalsIgnoreCase("error"))
                            AdsLog.lowestLevel = Log.ERROR;
                        else
                            AdsLog.lowestLevel = Log.INFO;
                    } else if (tag.equalsIgnoreCase("video")) {
                        // The text of a video element is its file name, stored on the entry most
                        // recently added by its start tag.
                        defaultVideos.get(defaultVideos.size() - 1).filename = text;
                    }
                }
                eventType = xrp.next();
            }
        } catch (Exception e) {
            // Any parsing failure is rethrown unchecked, so initialize(Context) aborts before the
            // five-argument overload runs.
            throw new RuntimeException("Cannot parse prinotix.xml file. Please check file syntax.", e);
        }
    }

    private void selectDefaultVideo(Context context) {
        Resources resources = context.getResources();
        int deviceWidth = resources.getDisplayMetrics().widthPixels;
        int deviceHeight = resources.getDisplayMetrics().heightPixels;

        // A sized video must fit inside the screen on both axes. It replaces the current pick only
        // if its larger side and its smaller side are each at least as big as the pick's, and one
        // of them is strictly bigger. A sized fit also replaces an unsized pick, since that pick's
        // sides are 0.
        for (DefaultVideo video : defaultVideos) {
            if (video.smallestWidth == 0 && video.smallestHeight == 0) {
                // a video without size limits is only taken if nothing was chosen yet
                if (defaultVideo == null) {
                    defaultVideo = video;
                }
            } else if (video.smallestWidth <= deviceWidth && video.smallestHeight <= deviceHeight) {
                if (defaultVideo == null) {
                    defaultVideo = video;
                } else {
                    // Comparing larger and smaller side makes the test independent of orientation,
                    // so 720x1280 and 1280x720 rank the same.
                    int dv_d1 = Math.max(defaultVideo.smallestWidth, defaultVideo.smallestHeight);
                    int dv_d2 = Math.min(defaultVideo.smallestWidth, defaultVideo.smallestHeight);
                    int v_d1  = Math.max(video.smallestWidth, video.smallestHeight);
                    int v_d2  = Math.min(video.smallestWidth, video.smallestHeight);
                    // With a 480x800 pick, 720x1280 wins because it is larger on both sides. With
                    // a 720x720 pick, 480x1000 loses because its smaller side shrinks.
                    if (v_d1 - dv_d1 >= 0 && v_d2 - dv_d2 >= 0 && v_d1 - dv_d1 + v_d2 - dv_d2 > 0)
                        defaultVideo = video;
                }
            }
        }

        if (defaultVideo != null) {
            // The name is tried as written first and then without its extension, because raw
            // resource names carry no extension.
            int videoId = resources.getIdentifier(defaultVideo.filename, "raw", context.getPackageName()); //res/raw/video_name
            if (videoId == 0) {
                // Greedy group 1 keeps all text before the final dot plus 1 to 4 characters, so
                // "intro.mp4" looks up "intro".
                Pattern filenamePattern = Pattern.compile("(.+)(\\..{1,4})");
                Matcher m = filenamePattern.matcher(defaultVideo.filename);
                String filenameWithoutExtension;
                if (m.find()) {
                    filenameWithoutExtension = m.group(1);
                    videoId = resources.getIdentifier(filenameWithoutExtension, "raw", context.getPackageName()); //res/raw/video_name
                }
                if (videoId == 0) {
                    throw new RuntimeException("Video " + defaultVideo.filename + " not found in res/raw folder.");
                }
            }
            // The chosen video is played from an android.resource URI built from the package name
            // and the numeric raw id.
            defaultVideo.uri = Uri.parse("android.resource://" + context.getPackageName() + "/" + videoId);
        }
    }

    File getFilesDir() {
        return filesDir;
    }

    File getCacheDir() {
        return cacheDir;
    }

    DefaultVideo getDefaultVideo() {
        return defaultVideo;
    }

    public String getPublisherAppId() {
        return appId;
    }

    public String getPublisherAppSecret() {
        return appSecret;
    }

    String getAuthorizationString() {
        // Joins id and secret with a colon and Base64-encodes them on a single line. getBytes()
        // uses the platform default charset.
        String authString = String.format(Locale.US, "%s:%s", appId, appSecret);
        String encodedAuthString = Base64.encodeToString(authString.getBytes(), Base64.NO_WRAP);
        return encodedAuthString;
    }

    public boolean isLoggingEnabled() {
        return AdsLog.logEnabled;
    }

    public boolean isTestDevice() {
        return testDevices.contains(UDID.id());
    }

    /**
     * Any id can be registered; the log line only appears when it matches the current device.
     */
    public void addTestDevice(String udid) {
        if (udid.equals(UDID.id()))
            AdsLog.i("Test mode is enabled");
        testDevices.add(udid);
    }

    public String getVersion() {
        return SDK_VERSION;
    }

    public Appearance getGlobalAppearance() {
        return appearance;
    }

    public void setGlobalAppearance(Appearance apperance) {
        if (apperance == null)
            throw new NullPointerException("Apperance cannot be null. Use Appearance.DEFAULT for default apperance.");
        this.appearance = apperance;
    }

    /**
     * Passing null for the network clears both fields. Otherwise the config must be an instance of
     * the class the network reports, or an exception leaves the previous config in place.
     */
    public void setAdditionalAdNetwork(AdNetwork additionalAdNetwork, AdNetwork.AdNetworkConfig additionalAdNetworkConfig) {
        this.additionalAdNetwork = additionalAdNetwork;
        if (additionalAdNetwork != null) {
            if (additionalAdNetworkConfig == null)
                throw new NullPointerException("You must supply ad network config as instance of class " + additionalAdNetwork.getConfigClass().getCanonicalName());
            if (!additionalAdNetwork.getConfigClass().isInstance(additionalAdNetworkConfig))
                throw new IllegalArgumentException("Expected an instance of class " + additionalAdNetwork.getConfigClass().getCanonicalName());
            this.additionalAdNetworkConfig = additionalAdNetworkConfig;
        } else {
            this.additionalAdNetworkConfig = null;
        }
    }

    AdNetwork getAdditionalAdNetwork() {
        return additionalAdNetwork;
    }

    AdNetwork.AdNetworkConfig getAdditionalAdNetworkConfig() {
        return additionalAdNetworkConfig;
    }

    boolean isAdNetworkTestDevice() {
        return adNetworkTestDevices.contains(UDID.id());
    }

    public void addAdNetworkTestDevice(String udid) {
        if (udid.equals(UDID.id()))
            AdsLog.i("Additional ad network test mode is enabled");
        adNetworkTestDevices.add(udid);
    }

    boolean isTablet() {
        return isTablet;
    }

    /**
     * One video entry from the XML: file name, the minimum screen size in pixels it needs (0
     * meaning none), and the resource URI set only for the chosen entry.
     */
    static class DefaultVideo {
        String filename;
        int smallestWidth;
        int smallestHeight;
        Uri uri;
    }
}
