package app.layout2;

import rs.lib.mp.event.Signal;

/**
 * Shared state that controls' skins follow: limitY is the stage y past which a control's skin turns
 * dense (-1: no limit). onChange fires when it changes.
 */
public class SelectionState {
    public final Signal<Object> onChange = new Signal<>();
    private int limitY = -1;

    public int getLimitY() {
        return limitY;
    }

    public void setLimitY(int value) {
        if (limitY == value) return;
        limitY = value;
        onChange.dispatch(null);
    }
}
