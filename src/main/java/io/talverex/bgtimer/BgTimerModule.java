/*
 * Runs one-shot and repeating timers that JS requests on a native Handler, and reports each firing
 * back to JS as an event that carries the caller's timer ID. setTimeout and setInterval wrap the
 * emit call in a task object, store it in timerMap under the integer ID and post it. clearTimeout
 * and clearInterval share clearTimer, which cancels the stored task and forgets it. The Handler
 * exists only between initialize and invalidate, so start calls made outside that window schedule
 * nothing.
 */
package io.talverex.bgtimer;

import android.os.Handler;
import android.util.SparseArray;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class BgTimerModule extends NativeBgTimerSpec {
    public static String NAME = "BgTimer";

    BgTimerModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    /**
     * Keyed by the timer ID cast to int, so a fractional JS ID such as 3.7 is stored and cleared
     * as 3.
     */
    private final SparseArray<Runnable> timerMap = new SparseArray<>();
    private Handler handler;

    private static final Class<DeviceEventManagerModule.RCTDeviceEventEmitter> emitter = DeviceEventManagerModule.RCTDeviceEventEmitter.class;

    /**
     * An unknown or already cleared ID finds no task, so nothing happens.
     */
    private void clearTimer(double timerID) {
        Runnable task = timerMap.get((int) timerID);
        if (task != null) {
            handler.removeCallbacks(task);
            timerMap.remove((int) timerID);
        }
    }

    @Override
    @ReactMethod
    public void clearInterval(double timerID) {
        clearTimer(timerID);
    }

    @Override
    @ReactMethod
    public void clearTimeout(double timerID) {
        clearTimer(timerID);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public void initialize() {
        handler = new Handler();
    }


    @Override
    public void invalidate() {
        // Passing null removes every pending callback, which stops all timers at once, including
        // intervals that would otherwise repost themselves.
        handler.removeCallbacksAndMessages(null);
        handler = null;
        super.invalidate();
    }

    @Override
    @ReactMethod
    public void setInterval(double timerID, double timeout) {
        if (handler != null) {
            IntervalTask intervalTask = new IntervalTask(handler);
            timerMap.put((int) timerID, intervalTask);
            // The double timeout is truncated to whole milliseconds, so 2.9 becomes 2.
            intervalTask.schedule((long) timeout, () -> emitOnInterval(timerID));
        }
    }

    @Override
    @ReactMethod
    public void setTimeout(double timerID, double timeout) {
        if (handler != null) {
            TimeoutTask timeoutTask = new TimeoutTask(handler);
            timerMap.put((int) timerID, timeoutTask);
            timeoutTask.schedule((long) timeout, () -> emitOnTimeout(timerID));
        }
    }

    private static class TimeoutTask implements Runnable {
        private final Handler handler;
        private TimeoutCallback callback;

        TimeoutTask(Handler handler) {
            this.handler = handler;
        }

        void schedule(long timeoutMs, TimeoutCallback callback) {
            this.callback = callback;
            handler.postDelayed(this, timeoutMs);
        }

        @Override
        public void run() {
            callback.fire();
        }

        public interface TimeoutCallback {
            void fire();
        }
    }

    private static class IntervalTask implements Runnable {
        private final Handler handler;
        private TickCallback callback;
        private long intervalMs;

        IntervalTask(Handler handler) {
            this.handler = handler;
        }

        void schedule(long intervalMs, TickCallback callback) {
            this.intervalMs = intervalMs;
            this.callback = callback;
            handler.postDelayed(this, intervalMs);
        }

        @Override
        public void run() {
            callback.fire();
            // Reposting after each firing measures every tick from when the previous one ran, and
            // removing the task from the Handler breaks the cycle.
            handler.postDelayed(this, intervalMs);
        }

        public interface TickCallback {
            void fire();
        }
    }
}
