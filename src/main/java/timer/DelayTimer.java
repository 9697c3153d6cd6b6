package timer;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.concurrent.atomic.AtomicInteger;

import app.bridge.Callback2;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Signal;
import rs.lib.mp.thread.ThreadController;
import rs.lib.mp.thread.ThreadRegistry;

/**
 * Fires its signal every delay ms, repeatCount times (0: until stopped), on the thread that
 * created it: through that thread's controller, else its looper, else the main looper.
 * reset() stops it and clears the tick count; while paused it keeps running but does not tick.
 */
public class DelayTimer {
    private static final AtomicInteger nextId = new AtomicInteger(1);

    public final int id = nextId.getAndIncrement();

    public final Signal<Event> onTick = new Signal<>();

    // The same signal under the other names that callers use.
    public final Signal<Event> tickSignal = onTick;
    public final Signal<Event> dispatcher = onTick;
    public final Signal<Event> tickEvent = onTick;
    public final Signal<Event> timerEvent = onTick;
    public final Signal<Event> signal = onTick;
    public final Signal<Event> tick = onTick;
    public final Signal<Event> timer = onTick;
    public final Signal<Event> events = onTick;
    public final Signal<Event> event = onTick;

    private final ThreadController controller;
    private final Handler handler;
    private final Callback2 tickTask = this::onDelay;
    private final Runnable tickRunnable = this::onDelay;
    private final int repeatCount;
    private long delay;
    private int currentCount;
    private boolean running;
    private boolean paused;
    private long lastTickTime;
    private long deltaMs;

    public DelayTimer(long delay) {
        this(delay, 0);
    }

    public DelayTimer(long delay, int repeatCount) {
        this.delay = delay;
        this.repeatCount = repeatCount;
        controller = ThreadRegistry.current();
        Looper looper = Looper.myLooper();
        handler = controller != null ? null : new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    public void start() {
        if (running) return;
        running = true;
        lastTickTime = SystemClock.uptimeMillis();
        if (!paused) schedule();
    }

    public void stop() {
        if (!running) return;
        running = false;
        unschedule();
    }

    public void reset() {
        stop();
        currentCount = 0;
    }

    public void cancel() {
        reset();
    }

    public void dispose() {
        stop();
        onTick.clear();
    }

    /**
     * A new delay while running starts the wait again from now.
     */
    public void setDelay(long delay) {
        this.delay = delay;
        if (running && !paused) {
            unschedule();
            lastTickTime = SystemClock.uptimeMillis();
            schedule();
        }
    }

    public long getDelay() {
        return delay;
    }

    public void setInterval(long interval) {
        setDelay(interval);
    }

    public long interval() {
        return delay;
    }

    public boolean isRunning() {
        return running;
    }

    public boolean getRunning() {
        return running;
    }

    public void setRunning(boolean value) {
        if (value) start();
        else stop();
    }

    public boolean isActive() {
        return running;
    }

    public void setActive(boolean value) {
        setRunning(value);
    }

    public boolean getPlay() {
        return running;
    }

    public void setPlay(boolean value) {
        setRunning(value);
    }

    public void setEnabled(boolean value) {
        setRunning(value);
    }

    public void setPaused(boolean value) {
        if (paused == value) return;
        paused = value;
        if (!running) return;
        if (value) {
            unschedule();
        } else {
            lastTickTime = SystemClock.uptimeMillis();
            schedule();
        }
    }

    public void resume() {
        setPaused(false);
    }

    /**
     * Ticks since the start or the last reset.
     */
    public int elapsed() {
        return currentCount;
    }

    /**
     * Milliseconds between the last tick and the one before it (or the start).
     */
    public long getDeltaMs() {
        return deltaMs;
    }

    private void schedule() {
        if (controller != null) controller.scheduleDelayed(tickTask, delay);
        else handler.postDelayed(tickRunnable, delay);
    }

    private void unschedule() {
        if (controller != null) controller.cancel(tickTask);
        else handler.removeCallbacks(tickRunnable);
    }

    private void onDelay() {
        if (!running || paused) return;
        long now = SystemClock.uptimeMillis();
        deltaMs = now - lastTickTime;
        lastTickTime = now;
        currentCount++;
        // The next wait is set before the listeners run, so a listener may stop or reset it.
        if (repeatCount > 0 && currentCount >= repeatCount) running = false;
        else schedule();
        onTick.dispatch(new Event("tick"));
    }
}
