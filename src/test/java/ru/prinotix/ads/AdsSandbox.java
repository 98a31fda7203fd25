package ru.prinotix.ads;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * What the ad library keeps across Robolectric tests, which share one sandbox: AdsManager keeps
 * the first context it gets, and a task result that has not reached the main looper when a test
 * ends is lost, leaving EventsTracker sending forever.
 */
public final class AdsSandbox {

    private AdsSandbox() {
    }

    /** Forgets the AdsManager of an earlier test; initialize the one returned. */
    public static AdsManager freshAdsManager() throws Exception {
        Field instance = AdsManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return AdsManager.getInstance();
    }

    /** Runs the main looper until the background tasks have ended and their results are in. */
    public static void settle() throws InterruptedException {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (int i = 0; i < 400 && !(pool.getActiveCount() == 0 && shadowOf(Looper.getMainLooper()).isIdle()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue("background tasks still run", pool.getActiveCount() == 0);
    }
}
