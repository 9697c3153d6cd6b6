/*
 * Draws a Spine skeleton as a display object. At construction it loads the atlas and skeleton
 * bytes through SpineSettings, which fills three native handles. Those handles are wrapped as the
 * skeleton, the animation state and the mix data. Rendering advances the animation only while
 * update is enabled, binds the spine shader and asks the native side to draw. Animation, mix,
 * attachment and colour calls forward to the wrappers or to SpineSettings by skeleton id.
 */
package app.spine

import app.bridge.SpineSettings
import rs.lib.mp.file.BinaryFileTask
import rs.lib.mp.pixi.GlDisplayObject
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.Rect2
import rs.lib.mp.spine.SpineLoadTask

class SpineActor(id: SpineLoadTask, rend: MpPixiRenderer, path: String, taskAtlas: BinaryFileTask, taskSkel: BinaryFileTask, native: SpineSettings) : GlDisplayObject() {
    private val spine: SpineSettings
    val skeleton: SpineSkeleton

    val animationState: AnimationState2

    private val animData: SpineAnimData
    /**
     * Stays -1 when no data was loaded, and doDispose resets it to -1.
     */
    private var skeletonId = -1
    private var updateEnabled = false
    override fun setColor(rgb: Int) {
        super.setColor(rgb)
    }

    init {
        this.spine = native
        val atlas = taskAtlas.data
        val data = taskSkel.data

        // When either file task has no data, all three wrappers get handle 0 and nothing is loaded
        // natively.
        if (atlas == null || data == null) {
            // no data loaded, use empty handles
            this.skeleton = SpineSkeleton(0)
            this.animationState = AnimationState2(0)
            this.animData = SpineAnimData(0)
        } else {
            // Out-array filled by spineLoadSkeleton: index 0 holds the skeleton, 1 the animation
            // state and 2 the mix data.
            val handles = longArrayOf(0, 0, 0)
            // Keeps the text before the first slash, e.g. "birds/crow.skel" gives "birds"; a path
            // with no slash is kept whole.
            val cachePath = path.substringBefore("/")
            this.skeletonId = spine.spineLoadSkeleton(id, rend, cachePath, atlas, data, handles)
            this.skeleton = SpineSkeleton(handles[0])
            this.animationState = AnimationState2(handles[1])
            this.animData = SpineAnimData(handles[2])
        }
    }

    override fun doDispose() {
        spine.spineFreeSkeleton(skeletonId)
        skeletonId = -1
        super.doDispose()
    }

    override fun doInit() {
        shader = renderer.shaderFactory.acquire(renderer, "shaders/spine.glsl")
    }

    override fun doRender(transform: FloatArray) {
        if (updateEnabled) {
            // Converts milliseconds to seconds, so a 16 ms tick advances the animation by 0.016 s.
            spine.spineUpdate(skeletonId, renderer.ticker.deltaMs * 0.001f)
        }

        // The shader comes from doInit, so rendering needs initialisation to have run first.
        val shader = requireShader()
        shader.bind()
        shader.setMatrixUniform("uMVMatrix", transform, 1)
        spine.spineRenderSkeleton(skeletonId)
    }

    /**
     * Reads four floats from the native side and passes them to Rect2 in the same order.
     */
    val bounds: Rect2
        get() {
            val bounds = floatArrayOf(0f, 0f, 0f, 0f)
            spine.spineGetBounds(skeletonId, bounds)
            return Rect2(bounds[0], bounds[1], bounds[2], bounds[3])
        }

    /**
     * Queueing adds the animation with zero delay after the current one. Otherwise it replaces the
     * track. The final update(0f) applies the new pose at once without advancing time.
     */
    fun playAnimation(trackIndex: Int, name: String, loop: Boolean, queue: Boolean, scale: Float = 1f, mix: Float = 1f): SpineTrackEntry {
        val  trackEntry: SpineTrackEntry
        if (queue) {
            trackEntry = animationState.addAnimation(trackIndex, name, loop, 0f)
        } else {
            trackEntry = animationState.setAnimation(trackIndex, name, loop)
        }

        trackEntry.setTimeScale(scale)
        trackEntry.setMixDuration(mix)
        update(0f)
        return trackEntry
    }

    /**
     * Follows the same queue-or-replace rule as playAnimation, and likewise applies the pose at
     * once.
     */
    fun setEmptyAnimation(trackIndex: Int, queue: Boolean, mixDuration: Float) {
        if (queue) {
            animationState.addEmptyAnimation(trackIndex, mixDuration, 0f)
        } else {
            animationState.setEmptyAnimation(trackIndex, mixDuration)
        }
        update(0f)
    }

    fun setAttachment(slot: String, attachment: String) {
        skeleton.setAttachment(slot, attachment)
    }

    fun setMix(from: String, to: String, duration: Float) {
        animData.setMix(from, to, duration)
    }

    fun setDefaultMix(duration: Float) {
        animData.setDefaultMix(duration)
    }

    override fun setUpdateEnabled(value: Boolean) {
        updateEnabled = value
    }

    private fun update(s: Float) {
        spine.spineUpdate(skeletonId, s)
    }

    /**
     * ct must hold at least eight floats. The first four form one colour and the next four the
     * other.
     */
    fun setSlotColor(slot: String, ct: FloatArray) {
        spine.spineSetColorForSlot(skeletonId, slot,
                floatArrayOf(ct[0], ct[1], ct[2], ct[3]),
                floatArrayOf(ct[4], ct[5], ct[6], ct[7]))
    }

    /**
     * Returns when there is no colour transform. The display alpha multiplies only the fourth
     * value of the first colour.
     */
    public override fun updateColorTransform() {
        val ct =  colorTransform
        ct ?: return
        check(ct != null) { "Required value was null." }
        spine.spineSetColor(skeletonId,
                floatArrayOf(ct[0], ct[1], ct[2], ct[3] * alpha),
                floatArrayOf(ct[4], ct[5], ct[6], ct[7]))
        return
    }
}
