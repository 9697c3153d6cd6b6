package timing;

import java.util.ArrayList;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Signal;
import time.TimedEvent;

/**
 * Frame clock: each tick records the milliseconds since the previous one, runs the queued events
 * that are due, and fires the signal. The first tick has a delta of 0.
 */
public class Ticker {
    public final Signal<Event> onTick = new Signal<>();

    // The same signal under the other names that callers use.
    public final Signal<Event> tickSignal = onTick;
    public final Signal<Event> signal = onTick;
    public final Signal<Event> event = onTick;
    public final Signal<Event> tickEvent = onTick;
    public final Signal<Event> dispatcher = onTick;

    private final EventQueue eventQueue = new EventQueue();
    private long lastTime = -1;
    private long delta;

    public void tick(long time) {
        delta = lastTime < 0 ? 0 : time - lastTime;
        lastTime = time;
        eventQueue.advance(delta);
        onTick.dispatch(new Event("tick"));
    }

    /**
     * Forgets the last tick time, so the next tick has no delta (after a pause).
     */
    public void reset() {
        lastTime = -1;
        delta = 0;
    }

    public long getDelta() {
        return delta;
    }

    public long getDeltaMs() {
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

    public EventQueue getEventQueue() {
        return eventQueue;
    }

    public static final class EventQueue {
        private final ArrayList<TimedEvent> events = new ArrayList<>();

        public TimedEvent add(TimedEvent event) {
            event.setRemaining(event.getDelay());
            events.add(event);
            return event;
        }

        /**
         * Takes a pending event out and runs it as cancelled.
         */
        public void remove(TimedEvent event) {
            if (events.remove(event)) event.run(true);
        }

        /**
         * Counts [delta] ms of ticked time down and runs the events that became due.
         */
        public void advance(long delta) {
            ArrayList<TimedEvent> due = new ArrayList<>();
            for (TimedEvent e : events) {
                e.setRemaining(e.getRemaining() - delta);
                if (e.getRemaining() <= 0) due.add(e);
            }
            events.removeAll(due);
            for (TimedEvent e : due) e.run(false);
        }
    }
}
