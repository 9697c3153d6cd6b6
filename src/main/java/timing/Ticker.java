package timing;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Signal;

/**
 * Frame clock: each tick records the milliseconds since the previous one and fires the signal.
 * The first tick has a delta of 0.
 */
public class Ticker {
    public final Signal<Event> onTick = new Signal<>();

    // The same signal under the other names that callers use.
    public final Signal<Event> tickSignal = onTick;
    public final Signal<Event> signal = onTick;

    private long lastTime = -1;
    private long delta;

    public void tick(long time) {
        delta = lastTime < 0 ? 0 : time - lastTime;
        lastTime = time;
        onTick.dispatch(new Event("tick"));
    }

    public long getDelta() {
        return delta;
    }

    public long getDeltaTime() {
        return delta;
    }

    public long getElapsed() {
        return delta;
    }

    public long getTime() {
        return delta;
    }
}
