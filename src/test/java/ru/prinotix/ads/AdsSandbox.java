package ru.prinotix.ads;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.util.ReflectionHelpers;

/**
 * What the ad library keeps across Robolectric tests, which share one sandbox: AdsManager keeps
 * the first context it gets, EventsTracker its queue, and a task result that has not reached the
 * main looper when a test ends is lost, leaving EventsTracker sending forever.
 */
public final class AdsSandbox {

    private AdsSandbox() {
    }

    /**
     * Forgets the AdsManager of an earlier test, and the events tracker's queue and send in
     * flight, as a new process would; initialize the AdsManager returned.
     */
    public static AdsManager freshAdsManager() throws Exception {
        // Fields are set by name through reflection, so renaming one in AdsManager or
        // EventsTracker breaks this at run time, not at compile time.
        ReflectionHelpers.setStaticField(AdsManager.class, "instance", null);
        EventsTracker tracker = EventsTracker.getInstance();
        ReflectionHelpers.setField(tracker, "initialized", false);
        ReflectionHelpers.setField(tracker, "currentSendTask", null);
        ReflectionHelpers.setField(tracker, "resendScheduled", false);
        ReflectionHelpers.setField(tracker, "restartSendOnCompletion", false);
        ReflectionHelpers.setField(tracker, "backoff", 0L);
        ((List<?>) ReflectionHelpers.getField(tracker, "events")).clear();
        return AdsManager.getInstance();
    }

    /**
     * Runs the main looper until the background tasks have ended and their results are in. A task
     * that a worker has just taken from the queue counts as active only a moment later, so the
     * pool is to be found quiet twice in a row.
     */
    public static void settle() throws InterruptedException {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        int quiet = 0;
        // At most 400 rounds of 50 ms, about 20 seconds, before the assertion below fails.
        for (int i = 0; i < 400 && quiet < 2; i++) {
            // The main looper must be idle too, since a finished task's result still waits in it;
            // any busy round resets the count to zero.
            quiet = pool.getActiveCount() == 0 && shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue("background tasks still run", quiet == 2);
    }
}
