/*
 * Exposes the native library object RslibMpNative.INSTANCE through the SpineSettings interface via
 * one shared instance. getNativeLib, getInstance and spineSettings all return that same object.
 */
package app.bridge;

import rs.lib.android.RslibMpNative;

public final class NativeImageLib {
    public static final NativeImageLib INSTANCE = new NativeImageLib();

    private NativeImageLib() {
    }

    public final SpineSettings getNativeLib() {
        return RslibMpNative.INSTANCE;
    }

    public static SpineSettings getInstance() {
        return INSTANCE.getNativeLib();
    }

    public static SpineSettings spineSettings() {
        return INSTANCE.getNativeLib();
    }
}
