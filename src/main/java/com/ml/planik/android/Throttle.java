package com.ml.planik.android;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Subclasses supply runAction. The handler holds the throttle only weakly, so a queued run does
 * not keep it alive; if the throttle is collected, the run is dropped.
 */
abstract public class Throttle {
    private final long intervalMs;
    private final Handler handler = new WeakHandler(this);
    private long lastRunNanos;
    private boolean pending = false;

    public Throttle(long intervalMs) {
        this.intervalMs = intervalMs;
    }

    abstract protected void runAction();

    /**
     * Runs actions not more than once per interval. Schedules run at the end of interval if
     * called before interval time.
     *
     * @param force force running the action soon without waiting for minimal interval
     * @return true if action was skipped or scheduled to be run at the end of interval
     */
    public boolean requestRun(boolean force) {
        // The nanosecond difference is divided by 1E06 to get ms. E.g. 250,000,000 ns gives 250
        // ms, which falls inside a 300 ms interval, so the run is deferred.
        if (!force && (System.nanoTime() - lastRunNanos) / 1E06 <= intervalMs) {
            // Only one delayed run is queued at a time; further calls inside the interval are
            // absorbed by it.
            if (pending) {
                return true;
            }
            pending = true;
            handler.sendEmptyMessageDelayed(0, intervalMs);
            return true;
        } else {
            // Returning false means the caller must run the action itself now; this path does not
            // call runAction.
            lastRunNanos = System.nanoTime();
            return false;
        }
    }

    private static class WeakHandler extends Handler {
        private final WeakReference<Throttle> owner;


        public WeakHandler(Throttle owner) {
            this.owner = new WeakReference<>(owner);
        }

        public void handleMessage(Message msg) {
            Throttle owner = this.owner.get();
            if (owner == null) {
                return;
            }
            // Cleared before running so runAction can itself request another run.
            owner.pending = false;
            owner.runAction();
        }
    }
}
