/*
 * Runs DataLoadService under Robolectric against a local NewsSite started for each test. It checks
 * what the service puts in the Repository and what it broadcasts. A receiver registered on the
 * app's LocalBroadcastManager records the finish, config, channel-updated and starred broadcasts.
 * runService starts the service, polls isUpdateRunning until the worker ends, and idles the main
 * looper so the queued broadcasts arrive. It then reads the result code from the last finish
 * broadcast. The tests cover a full load and a reload, no network with a restart on reconnect,
 * overlapping starts, failures, and starring.
 */
package com.oblatix.news.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.oblatix.news.api.Article;
import com.oblatix.news.api.ChannelType;
import com.oblatix.news.api.MediaItemType;
import com.oblatix.news.api.Repository;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.NewsSite;

@RunWith(RobolectricTestRunner.class)
public class DataLoadServiceTest {
    /**
     * The action strings are written out as literals, and setUp adds them to the receiver's
     * filter.
     */
    private static final String CHANNEL_UPDATED = "com.oblatix.news.ACTION_CHANNEL_UPDATED";
    private static final String STARRED_CHANGED = "com.oblatix.news.ACTION_ARTICLE_STARRED_CHANGED";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast received, in delivery order; runService clears the list before each run.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private NewsSite site;

    @Before
    public void setUp() throws IOException {
        // A fresh site for each test, because some tests stop it or restart it on another data
        // folder.
        site = NewsSite.start();
        IntentFilter filter = new IntentFilter(DataLoadService.ACTION_DATA_LOAD_FINISHED);
        filter.addAction("com.oblatix.news.ACTION_CONFIG_CHANGED");
        filter.addAction(CHANNEL_UPDATED);
        filter.addAction(STARRED_CHANGED);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // Unregistering keeps this test's receiver out of the shared manager in later tests.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        site.stop();
    }

    /** Starts the service, waits for its worker and returns the result it broadcast. */
    private int runService(Intent intent) throws InterruptedException {
        broadcasts.clear();
        // The start uses startId 1. The load runs on another thread, so this call returns before
        // the load ends.
        Robolectric.buildService(DataLoadService.class, intent).create().startCommand(0, 1);
        // Polls every 20 ms with no timeout, so a load that never ends hangs the test.
        while (DataLoadService.isUpdateRunning()) {
            Thread.sleep(20);
        }
        // Local broadcasts are delivered through the main looper, so it is idled before the list
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        // -1 stands in for a missing extra. If no finish broadcast came, last returns null and
        // this line throws NullPointerException.
        return last(DataLoadService.ACTION_DATA_LOAD_FINISHED).getIntExtra(DataLoadService.EXTRA_DATA_LOAD_RESULT, -1);
    }

    /**
     * Keeps overwriting the result while scanning, so it returns the latest broadcast of the
     * action, or null if there was none.
     */
    private Intent last(String action) {
        Intent res = null;
        for (Intent intent : broadcasts) {
            if (action.equals(intent.getAction())) {
                res = intent;
            }
        }
        return res;
    }

    private static List<String> ids(List<Article> articles) {
        List<String> res = new ArrayList<>();
        for (Article a : articles) {
            res.add(a.getId());
        }
        return res;
    }

    @Test
    public void loadFillsRepositoryBroadcastsAndKeepsStarredAcrossUpdates() throws Exception {
        // Region north is chosen, so only that regional channel is loaded.
        ApplicationPreferencesHelper.setRegionId(app, "north");
        // A connected Wi-Fi network is reported, and the disk-cache check below relies on this.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        Intent intent = new Intent(app, DataLoadService.class);
        assertEquals(DataLoadService.RESULT_SUCCESS, runService(intent));

        Repository repo = Repository.getInstance(app);
        assertEquals(2, repo.getSections().size());
        // assertSame requires the very objects the Repository hands out, so the section and the
        // parent group are linked, not copied.
        assertSame(repo.getSections().get(0), repo.getChannel("europe").getSection());
        assertSame(repo.getChannel("world"), repo.getChannel("europe").getParent());
        // A section, its channels and their sub-channels point back at each other, and still hash.
        assertTrue(new HashSet<>(repo.getSections()).contains(repo.getChannel("europe").getSection()));
        // The parent channel world is a group.
        assertEquals(ChannelType.GROUP, repo.getChannel("world").getType());
        // Articles come newest first: e3, e2, e1. The Политика category keeps e3 and e1, and a
        // limit of 1 keeps only e3.
        assertEquals(Arrays.asList("e3", "e2", "e1"), ids(repo.getArticles("europe", null, null)));
        assertEquals(Arrays.asList("e3", "e1"), ids(repo.getArticles("europe", "Политика", null)));
        assertEquals(Arrays.asList("e3"), ids(repo.getArticles("europe", null, 1)));
        assertEquals(Arrays.asList("Город", "Искусство", "Погода", "Политика", "Экономика"), repo.getCategories());
        // Only the chosen region is loaded; an unknown media type is dropped.
        assertTrue(repo.isChannelLoaded("north"));
        // Region south was not chosen, so it is not loaded.
        assertFalse(repo.isChannelLoaded("south"));
        Article video = repo.getArticle("c2");
        assertEquals(1, video.getMediaItems().size());
        assertEquals(MediaItemType.VIDEO, video.getMediaItems().get(0).getType());
        Article e1 = repo.getArticle("e1");
        // The publication date lies in the range from getPubDay up to, but not including,
        // getPubDay plus 86400, i.e. 24 × 3600 seconds.
        assertTrue(e1.getPubDay() <= e1.getPubDate() && e1.getPubDate() < e1.getPubDay() + 24 * 3600);

        assertNotNull(last("com.oblatix.news.ACTION_CONFIG_CHANGED"));
        Set<String> updated = new HashSet<>();
        for (Intent i : broadcasts) {
            if (CHANNEL_UPDATED.equals(i.getAction())) {
                updated.add(i.getStringExtra("channelId"));
            }
        }
        // Each loaded channel broadcasts its id, collected here in a set. The set holds europe,
        // asia, culture and north, but not the group world and not region south.
        assertEquals(new HashSet<>(Arrays.asList("europe", "asia", "culture", "north")), updated);
        // Fast network: the list preview of e3 was preloaded into the disk cache.
        assertNotNull(repo.getBitmapCache().getFromDiskCache(repo.getFullMediaUrl("media/red.png", true), 0, 0));

        // The second load must keep both e1's database id and its star.
        long dbId = e1.getDbId();
        repo.setArticleStarred("e1", true);
        assertEquals(DataLoadService.RESULT_SUCCESS, runService(intent));
        assertTrue(repo.isArticleStarred("e1"));
        assertEquals(dbId, repo.getArticle("e1").getDbId());
    }

    @Test
    public void noNetworkFailsAndRestartsWhenConnected() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so that the mobile network can be restored after every network is set to
        // disconnected.
        NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        for (NetworkInfo info : cm.getAllNetworkInfo()) {
            shadowOf(cm).setNetworkInfo(info.getType(), ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    info.getType(), 0, false, NetworkInfo.State.DISCONNECTED));
        }
        Intent intent = new Intent(app, DataLoadService.class).putExtra(DataLoadService.EXTRA_AUTO_RESTART_WHEN_CONNECTED, true);
        assertEquals(DataLoadService.RESULT_FAIL_NO_NETWORK, runService(intent));

        // Restoring mobile and broadcasting CONNECTIVITY_ACTION should make the service restart.
        // The loop checks up to 100 times, 100 ms apart, about 10 s in all, and a null result
        // fails at the assertion.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        Intent restarted = null;
        for (int i = 0; i < 100 && restarted == null; i++) {
            Thread.sleep(100);
            restarted = shadowOf(app).getNextStartedService();
        }
        assertEquals(DataLoadService.class.getName(), restarted.getComponent().getClassName());
    }

    @Test
    public void startsDuringAnUpdateOrWithoutAnIntentLetTheServiceStop() throws Exception {
        // The real site is stopped to free its port for the socket below.
        site.stop();
        ServiceController<DataLoadService> service;
        // A site that takes the connection but never answers keeps the update running.
        try (ServerSocket silentSite = new ServerSocket(NewsSite.PORT, 1, InetAddress.getByName("127.0.0.1"))) {
            // The socket has a backlog of 1 and is bound to loopback on NewsSite.PORT. A second
            // start with startId 2 arrives while the first load still runs.
            service = Robolectric.buildService(DataLoadService.class, new Intent(app, DataLoadService.class)).create().startCommand(0, 1);
            service.startCommand(0, 2);
        }
        // Once the try block has closed the socket, this waits for the running load to end.
        while (DataLoadService.isUpdateRunning()) {
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // The service stops itself with the id of the latest start, 2.
        assertEquals(2, shadowOf(service.get()).getStopSelfId());

        // a sticky restart
        service.get().onStartCommand(null, 0, 3);
        // A null intent also leads to stopSelf, here with its own id 3.
        assertEquals(3, shadowOf(service.get()).getStopSelfId());
    }

    @Test
    public void siteDownOrMalformedDataFails() throws Exception {
        Intent intent = new Intent(app, DataLoadService.class);
        // With the site stopped, the connection fails and the result is an error.
        site.stop();
        assertEquals(DataLoadService.RESULT_FAIL_ERROR, runService(intent));

        File data = tmp.newFolder();
        // This config holds one section with only an id, and loading it must fail.
        Files.write(new File(data, "config.json").toPath(), "{\"sections\": [{\"id\": 1}]}".getBytes("UTF-8"));
        site = NewsSite.start(data);
        assertEquals(DataLoadService.RESULT_FAIL_ERROR, runService(intent));
        // After the failed load the Repository reports no data.
        assertFalse(Repository.getInstance(app).hasData());
    }

    @Test
    public void starAndUnstarRoundTrip() throws Exception {
        assertEquals(DataLoadService.RESULT_SUCCESS, runService(new Intent(app, DataLoadService.class)));
        Repository repo = Repository.getInstance(app);

        // Starring sends STARRED_CHANGED through the main looper, with the article id and the new
        // flag.
        repo.setArticleStarred("s2", true);
        shadowOf(Looper.getMainLooper()).idle();
        // The default false makes this fail if the starred extra is missing.
        assertTrue(last(STARRED_CHANGED).getBooleanExtra("starred", false));
        assertEquals("s2", last(STARRED_CHANGED).getStringExtra("articleId"));
        assertEquals(Arrays.asList("s2"), ids(repo.getFavorites()));

        repo.setArticleStarred("s2", false);
        shadowOf(Looper.getMainLooper()).idle();
        // The default true likewise makes a missing extra fail the check.
        assertFalse(last(STARRED_CHANGED).getBooleanExtra("starred", true));
        assertFalse(repo.isArticleStarred("s2"));
        assertTrue(repo.getFavorites().isEmpty());
    }
}
