/*
 * Named event carrying an integer loadState that stays at -1 until set.
 */
package app.ads2;

import rs.lib.mp.event.Event;

public final class AdLoadEvent extends Event {
    public int loadState = -1;

    public AdLoadEvent() {
        super("AdLoadEvent");
    }
}
