package com.oblatix.news.core;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import standin.NewsSite;

/**
 * The host's part for tests and the start: it runs the services that the app starts, lets the main
 * looper and the app's worker threads get on, and looks at a screen.
 */
final class Host {
    private Host() {
    }

    /**
     * The app's singletons outlive Robolectric's application from one test to the next: the
     * preferences that ApplicationPreferencesHelper keeps, and LocalBroadcastManager with the
     * receivers of earlier tests' loaders. A test starts with those of its own application.
     */
    static void resetStatics() {
        ReflectionHelpers.setStaticField(ApplicationPreferencesHelper.class, "sSharedPreferences", null);
        // The next getInstance call builds a fresh manager on the current application.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /** Creates and starts each service the app asked for, as the system does. */
    static void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // Every queued start is built as a DataLoadService; the intent's component is not
            // checked.
            Robolectric.buildService(DataLoadService.class, intent).create().startCommand(0, 1);
        }
    }

    /** Runs the main looper, its clock going on, until the condition holds; fails after 30 s. */
    static void idleUntil(Callable<Boolean> condition) throws Exception {
        // The limit uses wall time, while each round moves the looper's clock on by 100 ms.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for the app");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The short sleep gives the app's worker threads real time to run.
            Thread.sleep(10);
        }
    }

    /**
     * For the screens that the main screen opens: starts the news site's stand-in and runs the data
     * load as the main screen starts it; stops the site after the test.
     */
    static final class LoadedNewsSite extends ExternalResource {
        private NewsSite mSite;

        @Override
        protected void before() throws Throwable {
            mSite = NewsSite.start();
            // Done before the service starts, so that it picks up this test's preferences and
            // broadcast manager.
            resetStatics();
            // Started with the same extra the main screen uses.
            RuntimeEnvironment.getApplication().startService(new Intent(RuntimeEnvironment.getApplication(), DataLoadService.class)
                    .putExtra(DataLoadService.EXTRA_AUTO_RESTART_WHEN_CONNECTED, true));
            loadData();
        }

        @Override
        protected void after() {
            mSite.stop();
        }
    }

    /** Runs the main looper for the given seconds of the app's clock, letting its threads work. */
    static void idleFor(int seconds) throws Exception {
        for (int i = 0; i < seconds * 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    /** Runs the started services and waits for the first data load to end. */
    static void loadData() throws Exception {
        runStartedServices();
        idleUntil(() -> !DataLoadService.isUpdateRunning());
        // Three seconds of looper time deliver the broadcasts and delayed work that the load
        // posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    /** The texts of the shown text views under a view, in layout order. */
    static void collectTexts(View view, List<String> out) {
        // Hidden views and everything below them are left out.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    static List<String> texts(View view) {
        List<String> res = new ArrayList<>();
        collectTexts(view, res);
        return res;
    }

    /** Taps the shown row of the list that shows the text; fails when there is none. */
    static void clickRow(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (texts(row).contains(text)) {
                // Rows are recycled, so a row's child index is not its adapter position once the
                // list has scrolled.
                int pos = list.getPositionForView(row);
                list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
                return;
            }
        }
        throw new AssertionError("No row shows " + text + ": " + texts(list));
    }

    /** Draws the activity's window to a PNG (needs @GraphicsMode(NATIVE)). */
    static void screenshot(Activity activity, File file) throws IOException {
        View decor = activity.getWindow().getDecorView();
        // Fails on a window that has not been laid out, since a bitmap needs a width and height
        // above zero.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
