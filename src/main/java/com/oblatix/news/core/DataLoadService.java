/*
 * A started service that runs one repository data update on a low-priority thread. Images are
 * preloaded as well when the network is fast and the preference allows it. A static flag stops a
 * second update from starting while one runs. Progress goes out as local broadcasts: STARTED when
 * an update begins and FINISHED with a result code when it ends. Results return to the main thread
 * through a Handler, which shows a toast on failure and stops the service with the latest start
 * id. When a no-network failure was started with the auto-restart extra, a static receiver waits
 * for connectivity and starts the service once more.
 */
package com.oblatix.news.core;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.oblatix.news.api.Repository;
import com.oblatix.news.api.exceptions.DataLoadException;

import ru.solnonix.shared.Utils;

public class DataLoadService extends Service {
    public static final String TAG = "NEWS-DataLoadService";

    public static final String ACTION_DATA_LOAD_STARTED = "com.oblatix.news.ACTION_DATA_LOAD_STARTED";
    public static final String ACTION_DATA_LOAD_FINISHED = "com.oblatix.news.ACTION_DATA_LOAD_FINISHED";
    public static final String EXTRA_DATA_LOAD_RESULT = "loadResult";
    public static final String EXTRA_AUTO_RESTART_WHEN_CONNECTED = "autoRestartWhenConnected";

    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_FAIL_NO_NETWORK = 1;
    public static final int RESULT_FAIL_ERROR = 2;

    /**
     * Static, so the value holds across service instances. It is set on the main thread and
     * cleared in the worker's finally block, hence volatile.
     */
    private static volatile boolean sIsUpdateRunning = false;

    public static boolean isUpdateRunning() {
        return sIsUpdateRunning;
    }

    private Handler mHandler;

    /**
     * The latest start id, which the running update stops with, so a start ignored meanwhile does
     * not keep the service running.
     */
    private int mLastStartId;

    @Override
    public void onCreate() {
        super.onCreate();

        // Created in onCreate on the main thread, so posted result callbacks run there.
        mHandler = new Handler();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // A null intent (restart after process death) or an update already running is ignored; the
        // ignored start still reaches super, and stops the service unless an update will.
        mLastStartId = startId;
        if (intent != null && !sIsUpdateRunning) {
            sIsUpdateRunning = true;

            onLoadStarted(startId);

            final boolean autoRestartWhenConnected = intent.getBooleanExtra(EXTRA_AUTO_RESTART_WHEN_CONNECTED, false);
            final boolean isNetworkConnected = Utils.isNetworkConnected(this);
            // Fast network is checked only when some network is connected.
            final boolean isFastNetworkConnected = isNetworkConnected && Utils.isFastNetworkConnected(this);
            // The preference is read before the worker starts, so a change during the update is
            // not seen.
            final boolean preloadImages = ApplicationPreferencesHelper.getPreloadImages(this);

            if (!isNetworkConnected) {
                // Without a network the failure is reported at once, and the flag is cleared here
                // because no worker thread runs.
                onLoadFailed(startId, RESULT_FAIL_NO_NETWORK, autoRestartWhenConnected);
                sIsUpdateRunning = false;
            } else {
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Repository repository = Repository.getInstance(DataLoadService.this);
                        try {
                            repository.updateData();

                            if (isFastNetworkConnected && preloadImages) {
                                repository.preloadImages();
                            }

                            // mLastStartId is read when the runnable runs on the main thread, so
                            // the service stops with the newest start id.
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    onLoadSucceeded(mLastStartId);
                                }
                            });
                        } catch (DataLoadException ex) {
                            Log.e(TAG, "Error loading data", ex);

                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    onLoadFailed(mLastStartId, RESULT_FAIL_ERROR, autoRestartWhenConnected);
                                }
                            });
                        } finally {
                            // Cleared on the worker before the posted callback runs, so a new
                            // start may begin in between.
                            sIsUpdateRunning = false;
                        }
                    }
                });
                t.setPriority(Thread.MIN_PRIORITY);
                t.start();
            }
        } else if (!sIsUpdateRunning) {
            // An ignored start with no update running stops at once; while an update runs,
            // stopping is left to its callback.
            stopSelf(startId);
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void onLoadStarted(int startId) {
        Intent intent = new Intent(ACTION_DATA_LOAD_STARTED);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void onLoadFailed(int startId, int reason, boolean autoRestartWhenConnected) {
        Intent intent = new Intent(ACTION_DATA_LOAD_FINISHED);
        intent.putExtra(EXTRA_DATA_LOAD_RESULT, reason);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        if (reason == RESULT_FAIL_NO_NETWORK) {
            Toast.makeText(DataLoadService.this, R.string.toast_loading_failed_nonetwork, Toast.LENGTH_SHORT).show();
        } else if (reason == RESULT_FAIL_ERROR) {
            Toast.makeText(DataLoadService.this, R.string.toast_loading_failed_error, Toast.LENGTH_SHORT).show();
        }

        // Registered only when none is pending, so repeated no-network failures install a single
        // receiver.
        if (reason == RESULT_FAIL_NO_NETWORK && autoRestartWhenConnected && sRegisteredConnectReceiver == null) {
            sRegisteredConnectReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(final Context context, final Intent intent) {
                    // Any Wi-Fi or connectivity broadcast triggers this, but work is done only
                    // once a network is actually connected.
                    if (Utils.isNetworkConnected(context)) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // The 3-second wait happens off the main thread; an
                                    // interruption just ends it early.
                                    Thread.sleep(3000);
                                } catch (InterruptedException e) {
                                }

                                // This intent carries no auto-restart extra, so a second
                                // no-network failure does not re-arm the receiver.
                                Intent serviceIntent = new Intent(context, DataLoadService.class);
                                context.startService(serviceIntent);
                            }
                        }).start();

                        // Unregistered through the application context it was registered with,
                        // then cleared so a later failure can register again.
                        context.getApplicationContext().unregisterReceiver(sRegisteredConnectReceiver);
                        sRegisteredConnectReceiver = null;
                    }
                }
            };

            IntentFilter filter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

            // Registered on the application context so it outlives this service after stopSelf.
            getApplicationContext().registerReceiver(sRegisteredConnectReceiver, filter);
        }

        stopSelf(startId);
    }

    /**
     * Static, so a pending receiver survives the service instance that registered it.
     */
    private static BroadcastReceiver sRegisteredConnectReceiver = null;

    private void onLoadSucceeded(int startId) {
        Intent intent = new Intent(ACTION_DATA_LOAD_FINISHED);
        intent.putExtra(EXTRA_DATA_LOAD_RESULT, RESULT_SUCCESS);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        // Service.stopSelf(int) stops only when startId is the most recent start, so a newer start
        // keeps the service alive.
        stopSelf(startId);
    }
}
