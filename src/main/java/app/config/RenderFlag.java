/*
 * Keeps one global on/off flag and a Signal that is dispatched with a null payload only when the
 * value actually changes, so listeners on getChangeEvent() see each transition once.
 */
package app.config;

import rs.lib.mp.event.Signal;

public final class RenderFlag {
    public static final RenderFlag INSTANCE = new RenderFlag();
    private static boolean enabled;
    private static Signal changeEvent;

    static {
        changeEvent = new Signal();
    }

    private RenderFlag() {
    }

    public final Signal getChangeEvent() {
        return changeEvent;
    }

    public static final boolean isEnabled() {
        return enabled;
    }

    public static final void setEnabled(boolean value) {
        // Setting the current value again returns early and dispatches nothing.
        if (enabled == value) {
            return;
        } else {
            enabled = value;
            changeEvent.dispatch(null);
        }
    }
}
