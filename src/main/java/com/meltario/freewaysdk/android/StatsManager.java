package com.meltario.freewaysdk.android;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.core.lib.service.ServiceLocator;
import com.meltario.freewaysdk.android.base.NetworkStateManager;
import com.meltario.freewaysdk.android.base.SessionAction;

/**
 * Collection of non-sponsored usage stats. Starting and stopping run serially on the manager's
 * own thread ({@link StatsMessageHandler}): the native collector is switched on or off and the
 * {@link StatsUploader} sends the collected feeds periodically.
 */
public class StatsManager implements ServiceLocator.ServiceModule {

    /** Messages carry a SessionAction ordinal in what; this array maps them back. */
    static final SessionAction[] statsActions = SessionAction.values();

    /** Kind of connection a feed was counted on. */
    public enum STAT_TYPE {
        WIFI,
        WWAN
    }

    final StatsUploader uploader;

    /** True while the native collector and the uploader run; only the stats thread changes it. */
    boolean collecting;

    private final Handler handler;

    private volatile boolean tracking;

    private volatile boolean enabled = true;

    private volatile NetworkStateManager.ConnectionStatus connection;

    public StatsManager(Context context) {
        this.uploader = new StatsUploader(context, this);
        HandlerThread thread = new HandlerThread("Stats-Manager Thread");
        thread.start();
        this.handler = new Handler(thread.getLooper(), new StatsMessageHandler(this));
    }

    @Override
    public void initialize() {
    }

    /** Starts collection unless stats are disabled. */
    public void startTracking() {
        if (enabled) {
            handler.sendEmptyMessage(SessionAction.START_STATS_COLLECTION.ordinal());
        }
    }

    /**
     * Stops collection.
     *
     * @param flush true to upload, then save, the feeds still pending
     */
    public void stopTracking(boolean flush) {
        Message message = handler.obtainMessage(SessionAction.STOP_STATS_COLLECTION.ordinal());
        message.arg1 = flush ? 1 : 0;
        message.sendToTarget();
    }

    public boolean isTracking() {
        return tracking;
    }

    /** Records whether collection is on, as the stats thread switched it. */
    void recordCollectionState(boolean collecting) {
        tracking = collecting;
    }

    /** Allows or forbids collection; forbidding it stops a running collection. */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (!enabled && tracking) {
            stopTracking(true);
        }
    }

    /** The current connection, which tags the feeds counted from now on. */
    public void updateConnection(NetworkStateManager.ConnectionStatus connection) {
        this.connection = connection;
    }

    /**
     * The upload found no auth token or had it refused: authenticate again, as a 401 from the
     * eligibility server does.
     */
    void onAuthFailure() {
        EligibilityManager manager = ServiceLocator.get(EligibilityManager.class);
        if (manager != null) {
            manager.startEligibilityProcess(null);
        }
    }

    native void startServiceNative(boolean flag);

    native void stopServiceNative();
}
