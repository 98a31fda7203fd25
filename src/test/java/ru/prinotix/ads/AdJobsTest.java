/*
 * Exercises the ad library's jobs under Robolectric against AdServers, local servers for settings,
 * bids, errors and tracking events that each test starts and stops. Before each test a freshly
 * made ads manager is initialised with the application; after it, AdsSandbox.settle runs before
 * the servers stop. Requests finish only when both background threads and the main looper run, so
 * await alternates idling the main looper with short sleeps until its condition holds or 20
 * seconds pass. Tests read what reached the servers from AdServers' recorded bodies and finish
 * WebView and VideoView work by calling their shadows' listeners by hand.
 */
package ru.prinotix.ads;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.VideoView;

import com.oblatix.news.core.PrinoTixHelper;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import ru.prinotix.ads.vast.VASTDocument;
import standin.AdServers;

/**
 * The ad jobs on the ad servers' stand-in. The banner in the article text is the reader's test.
 */
@RunWith(RobolectricTestRunner.class)
public class AdJobsTest {

    /**
     * Robolectric's application, used as the context for the ads manager, settings and the package
     * manager.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        AdServers.start();
        // Initialised after the servers start, on a manager made fresh for this test.
        AdsSandbox.freshAdsManager().initialize(app);
    }

    @After
    public void tearDown() throws InterruptedException {
        // Settled before the servers stop, so work still under way meets running servers.
        AdsSandbox.settle();
        AdServers.stop();
    }

    @Test
    public void adSettingsComeFromTheSettingsServer() {
        // Settings are read through the app's helper, so the test also covers how it maps the
        // served values: enabled, banner in text on, aspect ratio 6.4 within 1e-9, refresh every
        // 30 and not at the top.
        PrinoTixHelper.PrinoTixSettings settings = PrinoTixHelper.getSettings(app);

        assertTrue(settings.isEnabled());
        assertTrue(settings.bannerInTextEnable);
        assertEquals(6.4, settings.bannerInTextAspectRatio, 1e-9);
        assertEquals(30, settings.bannerInTextRefreshInterval);
        assertFalse(settings.bannerInTextShowAtTop);
    }

    @Test
    public void interstitialShowsAFullScreenBannerAndFinishesOnClose() throws Exception {
        Activity reader = Robolectric.buildActivity(Activity.class).setup().get();
        // show only starts the interstitial from the reader; the test builds that activity itself
        // from the recorded intent.
        InterstitialBannerActivity.show(reader);
        Intent intent = shadowOf(reader).getNextStartedActivity();
        // A non-null resolve shows the activity is declared in the manifest, which the real start
        // would need.
        assertNotNull("registered", app.getPackageManager().resolveActivity(intent, 0));
        InterstitialBannerActivity activity = Robolectric.buildActivity(InterstitialBannerActivity.class, intent).setup().get();
        View root = activity.getWindow().getDecorView();
        // find walks the decor tree depth first, so the first banner and then its WebView are
        // taken.
        BannerAdView banner = find(root, BannerAdView.class);
        WebView web = find(banner, WebView.class);
        ShadowWebView page = shadowOf(web);

        // The banner loads its markup as data with a base URL, so the wait is for that call, not
        // for a URL load.
        await("the banner's page", () -> page.getLastLoadDataWithBaseURL() != null);
        assertTrue(page.getLastLoadDataWithBaseURL().data.contains("Advertisement"));
        // Robolectric's WebView renders nothing and finishes no page by itself
        page.getWebViewClient().onPageFinished(web, page.getLastLoadDataWithBaseURL().baseUrl);
        // Idling runs the main-thread work the finished page queued, before the banner's state is
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(banner.isShowingAd());
        assertEquals(View.VISIBLE, banner.getVisibility());
        // Full screen means the banner has exactly the decor view's width and height.
        assertEquals(root.getWidth(), banner.getWidth());
        assertEquals(root.getHeight(), banner.getHeight());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void videoAdPlaysItsMediaThroughTheLocalServerAndTracksStartAndQuartiles() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VideoAdView view = new VideoAdView(activity);
        activity.setContentView(view);
        // Starts the ad request; the VideoView gets its URI only once the ad has arrived, hence
        // the wait.
        view.showAd(1280, 720);
        VideoView video = find(view, VideoView.class);
        ShadowVideoView player = shadowOf(video);

        await("the video ad", () -> player.getVideoURIString() != null);
        String uri = player.getVideoURIString();
        // The media is played from a local address, and reading that URI must give exactly the
        // bytes of placeholder.mp4 on disk.
        assertTrue(uri, uri.startsWith("http://127.0.0.1:"));
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/standin/placeholder.mp4")),
                new URL(uri).openStream().readAllBytes());

        // Robolectric's VideoView plays nothing: the test prepares it and moves its position
        player.getOnPreparedListener().onPrepared(null);
        // Advancing the main looper's clock by 250 ms runs delayed main-thread work, after which
        // the start event must reach the server.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        await("the start event", () -> events().contains("event=start"));
        // At position 0 no quartile has been reached yet.
        assertFalse(events().contains("event=firstQuartile"));

        // Seeking moves the position the view reports; after the clock runs, completion is fired
        // by hand, and all three quartiles and complete must then be tracked.
        video.seekTo(3750);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        player.getOnCompletionListener().onCompletion(null);
        await("the quartile events", () -> events().contains("event=firstQuartile")
                && events().contains("event=midpoint") && events().contains("event=thirdQuartile")
                && events().contains("event=complete"));
        assertFalse(view.isPlaying());
    }

    @Test
    public void cachedResponseIsUsedWhileTheBidServerIsUnreachable() throws Exception {
        // The first request reaches the bid server and succeeds, and its response is what the
        // later request falls back on.
        assertTrue(finish(new AdRequest(AdRequest.AdType.BANNER, 640, 100)).isSuccessful());
        // Stops every server, so the next request cannot reach the bid server.
        AdServers.stop();

        AdRequest offline = finish(new AdRequest(AdRequest.AdType.BANNER, 640, 100));

        assertTrue(offline.isSuccessful());
        assertTrue(offline.getAd() instanceof BannerAd);
        // The recorded bids still hold only the first request's body, so the offline success came
        // from the earlier response.
        assertEquals(1, AdServers.bidRequests().size());
    }

    @Test
    public void cookieOfABidResponseGoesWithTheNextRequest() throws Exception {
        // An empty cookie list makes sure the first request goes without cookies.
        CookieManager.getInstance().setCookies(Collections.<DspCookie>emptyList());

        finish(new AdRequest(AdRequest.AdType.BANNER, 640, 100));
        finish(new AdRequest(AdRequest.AdType.BANNER, 640, 100));

        List<String> sent = AdServers.bidRequests();
        // Bodies are in send order: the first has no cookies in ext, and the second carries one
        // keyed by the bid server's host with a non-empty uid.
        assertFalse(new JSONObject(sent.get(0)).getJSONObject("ext").has("cookies"));
        JSONObject cookie = new JSONObject(sent.get(1)).getJSONObject("ext").getJSONObject("cookies")
                .getJSONObject("rtb.prinotix.ru");
        assertFalse(cookie.getString("uid").isEmpty());
    }

    @Test
    public void unparsableAdMarkupIsReportedToTheErrorsServer() throws Exception {
        // The bid server now answers with ad markup that cannot be parsed as VAST.
        AdServers.setBrokenAdm(true);

        assertFalse(finish(new AdRequest(AdRequest.AdType.BANNER, 640, 100)).isSuccessful());
        // Five seconds of main-looper time let delayed error-report work run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        await("the error report", () -> !AdServers.errors().isEmpty());
        JSONObject error = new JSONObject(AdServers.errors().get(0)).getJSONArray("errors").getJSONObject(0);
        // The report describes the parse failure and carries the response, whose spaces appear as
        // plus signs in form encoding.
        assertTrue(error.getString("desc"), error.getString("desc").startsWith("Cannot parse ad for slot"));
        assertTrue(error.getString("response").contains("no+VAST+here"));
    }

    @Test
    public void adMobFallbackReachesTheBannersFailurePath() throws Exception {
        // The extra network's config gives a publisher id and null for the list of test devices.
        AdsManager.getInstance().setAdditionalAdNetwork(AdNetwork.ADMOB, new AdNetwork.AdMobConfig() {
            @Override
            public String getPublisherId() {
                return "standin-publisher";
            }

            @Override
            public List<String> getTestDevices() {
                return null;
            }
        });
        // the bid requests of an ad-network test device fail, so that the banner turns to AdMob
        AdsManager.getInstance().addAdNetworkTestDevice(UDID.id());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BannerAdView banner = new BannerAdView(activity);
        final List<String> failures = new ArrayList<>();
        banner.setBannerAdViewListener(new BannerAdView.BannerAdViewListener() {
            @Override
            public void onLoadingStarted(BannerAdView bannerView) {
            }

            @Override
            public void onBannerDisplayed(BannerAdView bannerView) {
            }

            @Override
            public void onLoadingFailed(BannerAdView bannerView, String errorDescription) {
                failures.add(errorDescription);
            }

            @Override
            public void onBannerClicked(BannerAdView bannerView, String clickThroughUrl) {
            }
        });
        // Full width and wrapping height, so the banner is attached and laid out before showAd.
        activity.setContentView(banner, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        banner.showAd();
        await("the banner's failure", () -> !failures.isEmpty());

        // The banner fails exactly once with NO_FILL, the other network's AdView sits under
        // android.R.id.custom, and no ad is showing.
        assertEquals(Collections.singletonList("NO_FILL"), failures);
        assertTrue(banner.findViewById(android.R.id.custom) instanceof com.google.ads.AdView);
        assertFalse(banner.isShowingAd());
    }

    // Rules and error paths of the ad library that the jobs above rest on

    @Test
    public void wrappersThatLoopFailTheRequest() throws Exception {
        // The server now returns wrappers that point at one another, so resolving them never
        // reaches an inline ad.
        AdServers.setWrapperLoop(true);

        assertFalse(finish(new AdRequest(AdRequest.AdType.BANNER, 640, 100)).isSuccessful());
    }

    @Test
    public void listenerMayRemoveItselfWhenTheRequestFinishes() throws Exception {
        AdRequest request = new AdRequest(AdRequest.AdType.BANNER, 640, 100);
        // The listener removes itself from inside onRequestFinished; the request must still finish
        // and report success.
        request.addAdRequestListener(new AdRequest.AdRequestListener() {
            @Override
            public void onRequestStarted(AdRequest request) {
            }

            @Override
            public void onRequestFinished(AdRequest request, boolean success) {
                request.removeAdRequestListener(this);
            }
        });

        assertTrue(finish(request).isSuccessful());
    }

    @Test
    public void bannerShownAgainIgnoresItsEarlierRequest() throws Exception {
        BannerAdView banner = new BannerAdView(Robolectric.buildActivity(Activity.class).setup().get());
        AdRequest earlier = new AdRequest(AdRequest.AdType.BANNER, 640, 100);
        AdRequest later = new AdRequest(AdRequest.AdType.BANNER, 640, 100);
        // a placement whose events are not delivered yet has its requests denied
        EventsTracker.getInstance().addEvent(EVENT + "click", "later");

        // Each showAd takes the placement id set just before it, so the earlier request runs for a
        // placement with no pending events and the later one for the placement that has them.
        banner.setPlacementId("earlier");
        banner.showAd(earlier);
        banner.setPlacementId("later");
        banner.showAd(later);
        await("both requests", () -> earlier.isFinished() && later.isFinished());

        assertTrue(earlier.isSuccessful());
        assertFalse(later.isSuccessful());
        // The earlier request succeeds, but the banner holds no ad: its result is ignored because
        // a later request was shown after it.
        assertNull(banner.getAd());
    }

    @Test
    public void bannerCachingCanBeTriedAgainAfterAFailure() throws Exception {
        // A finished request's ad, so caching starts from an ad that already has its markup.
        Ad ad = finish(new AdRequest(AdRequest.AdType.BANNER, 640, 100)).getAd();
        List<String> outcomes = new ArrayList<>();
        ad.addAdListener(recorder(outcomes));

        // Robolectric's WebView loads nothing: the test ends each load as a WebView would
        ad.cache();
        // The ad's private WebView is read by reflection, and read again after the second cache()
        // because the field may then hold another WebView.
        WebView web = ReflectionHelpers.getField(ad, "webView");
        shadowOf(web).getWebViewClient().onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "offline", null);
        ad.cache();
        web = ReflectionHelpers.getField(ad, "webView");
        shadowOf(web).getWebViewClient().onPageFinished(web, null);

        // Outcomes are in order: the first load's failure, then the retried load's success.
        assertEquals(Arrays.asList("failed", "cached"), outcomes);
        assertTrue(ad.isCached());
    }

    @Test
    public void videoCachingCancelledAndStartedAgainKeepsTheNewDownload() throws Exception {
        // A raw socket on a free loopback port acts as the media server, so the test decides when
        // each download gets its answer; accept waits at most 20 s.
        try (ServerSocket media = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            media.setSoTimeout(20000);
            Ad ad = videoAd("http://127.0.0.1:" + media.getLocalPort() + "/ad.mp4");
            List<String> outcomes = new ArrayList<>();
            ad.addAdListener(recorder(outcomes));

            ad.cache();
            for (int i = 0; i < 2; i++) {
                // Two connections are expected: the first download, cancelled while open, and the
                // one started again.
                try (Socket download = media.accept()) {
                    if (i == 0) {
                        // the first download is under way when caching starts again
                        ad.cancelCaching();
                        ad.cache();
                    }
                    // Reads the request, up to 8192 bytes, then answers with a 4-byte body whose
                    // Content-Length matches it.
                    download.getInputStream().read(new byte[8192]);
                    download.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Length: 4\r\n\r\nmp4!"
                            .getBytes("US-ASCII"));
                }
            }
            await("the caching result", () -> !outcomes.isEmpty());

            // Exactly one outcome: the cancelled download reports neither cached nor failed.
            assertEquals(Collections.singletonList("cached"), outcomes);
            assertTrue(ad.isCached());
        }
    }

    @Test
    public void videoCachingReportsAFileThatCannotBeCreated() throws Exception {
        Ad ad = videoAd("http://127.0.0.1:9/ad.mp4");
        List<String> outcomes = new ArrayList<>();
        ad.addAdListener(recorder(outcomes));
        // the app's cache is cleared while it runs
        assertTrue(AdsManager.getInstance().getCacheDir().delete());

        ad.cache();
        await("the caching result", () -> !outcomes.isEmpty());

        // Caching reports failure once, as the file for the download cannot be created.
        assertEquals(Collections.singletonList("failed"), outcomes);
    }

    @Test
    public void videoAdOfADestroyedActivityTracksNoMore() throws Exception {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        VideoAdView view = new VideoAdView(controller.get());
        controller.get().setContentView(view);
        view.showAd(1280, 720);
        VideoView video = find(view, VideoView.class);
        await("the video ad", () -> shadowOf(video).getVideoURIString() != null);
        shadowOf(video).getOnPreparedListener().onPrepared(null);

        // The activity goes through pause, stop and destroy before the position moves past a
        // quartile.
        controller.pause().stop().destroy();
        video.seekTo(3750);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A forced send and a settle make sure any queued event would have reached the server
        // before the check.
        EventsTracker.getInstance().forceSend();
        AdsSandbox.settle();

        assertFalse(events().contains("event=firstQuartile"));
    }

    @Test
    public void eventAddedBeforeAForcedSendRunsIsSentOnce() throws Exception {
        EventsTracker tracker = EventsTracker.getInstance();
        // Blocks the serial executor, so the forced send below queues behind the latch.
        CountDownLatch sends = holdSends();
        tracker.addEvent(EVENT + "impression");
        tracker.forceSend();
        // Runs the main-thread part of the forced send, which hands its work to the held executor.
        shadowOf(Looper.getMainLooper()).idle();
        // asked while the first send runs, so another one is posted when it ends
        tracker.addEvent(EVENT + "creativeView");
        tracker.forceSend();
        // Releases the executor, so the first send runs and ends.
        sends.countDown();
        // Sleeps up to 20 s while the main looper has nothing queued, until the ended send posts
        // back, then runs just that one task.
        for (int i = 0; i < 400 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).runOneTask();

        tracker.addEvent(EVENT + "start");
        sends = holdSends();
        // Advancing 61 s of main-looper time runs delayed sends while the executor is held again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        sends.countDown();
        await("the start event", () -> events().contains("event=start"));
        AdsSandbox.settle();

        // Across every recorded body, the start event must appear exactly once.
        assertEquals(1, AdServers.events().stream().filter(body -> body.contains("event=start")).count());
    }

    @Test
    public void customAppearanceTakesAProgressDrawableThatIsNoLayerList() {
        Resources appResources = app.getResources();
        // Resources whose getIdentifier maps only the progress name to the platform's play icon,
        // and every other name to 0, the not-found value.
        final Resources resources = new Resources(appResources.getAssets(), appResources.getDisplayMetrics(),
                appResources.getConfiguration()) {
            @Override
            public int getIdentifier(String name, String defType, String defPackage) {
                return name.equals("prinotix_progress") ? android.R.drawable.ic_media_play : 0;
            }
        };
        // A context that hands out those resources while using the application for everything
        // else.
        Context context = new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return resources;
            }
        };

        // Both drawables must be found even though the resource is a plain drawable, not a layer
        // list.
        assertNotNull(Appearance.CUSTOM.getProgressDrawable(context));
        assertNotNull(Appearance.CUSTOM.getProgressBackgroundDrawable(context));
    }

    /**
     * Tracking URL prefix; appending an event name forms the URL of one event.
     */
    private static final String EVENT = "https://rtb.adserver.example/auth/put/?event=";

    /**
     * Builds a VAST 3.0 inline linear ad of 5 s with a single progressive MP4 media file at the
     * given URL.
     */
    private static Ad videoAd(String mediaUrl) throws Exception {
        return Ad.createAd(VASTDocument.fromString("<VAST version=\"3.0\"><Ad><InLine><Creatives><Creative><Linear>"
                + "<Duration>00:00:05</Duration><MediaFiles>"
                + "<MediaFile delivery=\"progressive\" type=\"video/mp4\" width=\"320\" height=\"180\">"
                + mediaUrl + "</MediaFile></MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>"));
    }

    /**
     * Records each caching outcome as cached or failed, in the order reported; progress is
     * ignored.
     */
    private static Ad.AdListener recorder(final List<String> outcomes) {
        return new Ad.AdListener() {
            @Override
            public void onAdCached(Ad ad) {
                outcomes.add("cached");
            }

            @Override
            public void onAdCacheProgress(Ad ad, float progress) {
            }

            @Override
            public void onAdCachingFailed(Ad ad) {
                outcomes.add("failed");
            }
        };
    }

    /** Holds AsyncTask's tasks, which run one after another (the tracker's sends too), until released. */
    private static CountDownLatch holdSends() {
        // The task waits on the latch on the serial executor, so every later task on it waits
        // until countDown.
        final CountDownLatch latch = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                latch.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        return latch;
    }

    /**
     * Starts the request and waits for it to finish; await fails the test if it has not finished
     * within 20 s.
     */
    private static AdRequest finish(AdRequest request) throws InterruptedException {
        request.start();
        await("the bid request", request::isFinished);
        return request;
    }

    /**
     * All event bodies joined by newlines, so one contains check searches every body.
     */
    private static String events() {
        return String.join("\n", AdServers.events());
    }

    /** Runs the main looper while background tasks and the stand-in work, until done or 20 s. */
    private static void await(String what, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue("no " + what, done.getAsBoolean());
    }

    /**
     * Depth-first search that checks the view itself before its children and returns null when
     * nothing matches.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
