/*
 * Declares the native operations implemented by RslibMpNative: image work on byte arrays and Spine
 * skeleton loading, updating, rendering and animation control. Image calls work on byte arrays
 * plus int arrays and ints, and two load calls return a new byte array. Spine calls split by
 * handle type: loading, freeing, updating, rendering, bounds and colouring take or return an int,
 * while animation data, animation state, track entries and skeleton property setters take a long.
 * spineLoadSkeleton also takes a long array next to its two byte arrays, a load task and a
 * renderer.
 */
package app.bridge;

import rs.lib.mp.pixi.MpPixiRenderer;
import rs.lib.mp.spine.SpineAnimationStateListener;
import rs.lib.mp.spine.SpineLoadTask;

public interface SpineSettings {
    void imgBlend(byte[] bArr, byte[] bArr2, int[] iArr, int i);

    void imgCopyChannel(byte[] bArr, byte[] bArr2, int i, int i2, int i3);

    void imgGaussianBlur(byte[] bArr, int[] iArr, int i, int i2);

    void imgInvert(byte[] bArr);

    byte[] imgResize(byte[] bArr, int[] iArr, int i, int i2, int i3, boolean z);

    void imgSetTransparentColor(byte[] bArr, int i, long j);

    /**
     * Both loaders return pixel data as a byte array and take an int array beside the source.
     */
    byte[] loadFromMemory(byte[] bArr, int i, int[] iArr);

    byte[] loadFromPath(String str, int[] iArr);

    void spineAnimDataSetDefaultMix(long j, float f);

    void spineAnimDataSetMix(long j, String str, String str2, float f);

    /**
     * These four animation-state calls return a long, the same type the track-entry calls below
     * take.
     */
    long spineAnimStateAddAnimation(long j, int i, String str, boolean z, float f);

    long spineAnimStateAddEmptyAnimation(long j, int i, float f, float f2);

    long spineAnimStateSetAnimation(long j, int i, String str, boolean z);

    long spineAnimStateSetEmptyAnimation(long j, int i, float f);

    void spineAnimStateSetListener(long j, SpineAnimationStateListener spineAnimationStateListener);

    int spineFreeSkeleton(int i);

    void spineGetBounds(int i, float[] fArr);

    int spineLoadSkeleton(SpineLoadTask spineLoadTask, MpPixiRenderer mpPixiRenderer, String str, byte[] bArr, byte[] bArr2, long[] jArr);

    void spineRenderSkeleton(int i);

    void spineSetColor(int i, float[] fArr, float[] fArr2);

    void spineSetColorForSlot(int i, String str, float[] fArr, float[] fArr2);

    void spineSkeletonSetAttachment(long j, String str, String str2);

    void spineSkeletonSetScaleX(long j, float f);

    void spineSkeletonSetSkin(long j, String str);

    boolean spineTrackEntryIsComplete(long j);

    void spineTrackEntrySetAlpha(long j, float f);

    void spineTrackEntrySetMixDuration(long j, float f);

    void spineTrackEntrySetTimeScale(long j, float f);

    void spineTrackEntrySetTrackTime(long j, float f);

    void spineUpdate(int i, float f);
}
