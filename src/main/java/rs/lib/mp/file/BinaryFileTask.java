/*
 * Async task base bound to the clock's task thread controller, holding a byte array that stays
 * null until setData stores one.
 */
package rs.lib.mp.file;

import core.Clock;

import rs.lib.mp.task.AsyncTask;

public abstract class BinaryFileTask extends AsyncTask {
    private byte[] data;

    public BinaryFileTask() {
        super(Clock.getTaskThreadController());
    }

    public final byte[] getData() {
        return this.data;
    }

    public final void setData(byte[] value) {
        this.data = value;
    }
}
