package com.meltario.freeway.android;

import android.os.Handler;

import com.core.lib.service.ServiceLocator;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Timer service: at each due time it sends message 900 to the given Handler, so the work runs
 * on the Handler's thread. Cancelling the returned future stops further messages.
 */
public class TaskScheduler implements ServiceLocator.ServiceModule {

    /** The Message.what sent on every tick. */
    public static final int MESSAGE_TICK = 900;

    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(
            new ThreadFactory() {
                @Override
                public Thread newThread(Runnable runnable) {
                    Thread thread = new Thread(runnable, "TaskScheduler");
                    thread.setDaemon(true);
                    return thread;
                }
            });

    public TaskScheduler() {
    }

    @Override
    public void initialize() {
    }

    /** Sends one message after delay. */
    public ScheduledFuture<Void> schedule(final Handler handler, int delay, TimeUnit unit) {
        return executor.schedule(new Callable<Void>() {
            @Override
            public Void call() {
                handler.sendEmptyMessage(MESSAGE_TICK);
                return null;
            }
        }, delay, unit);
    }

    /**
     * Sends a message after initialDelay, then again each period after the previous one was sent
     * (fixed delay).
     */
    public ScheduledFuture<?> schedule(Handler handler, int initialDelay, int period, TimeUnit unit) {
        return executor.scheduleWithFixedDelay(new Tick(handler), initialDelay, period, unit);
    }

    /** Sends a message after initialDelay, then at every multiple of period (fixed rate). */
    public ScheduledFuture<?> scheduleAtFixedRate(Handler handler, int initialDelay, int period, TimeUnit unit) {
        return executor.scheduleAtFixedRate(new Tick(handler), initialDelay, period, unit);
    }

    private static final class Tick implements Runnable {
        private final Handler handler;

        Tick(Handler handler) {
            this.handler = handler;
        }

        @Override
        public void run() {
            handler.sendEmptyMessage(MESSAGE_TICK);
        }
    }
}
