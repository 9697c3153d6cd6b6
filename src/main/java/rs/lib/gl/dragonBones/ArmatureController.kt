/*
 * Manages DragonBones armatures for one display container: they are built on demand through
 * buildArmature, cached by name, and one at a time is attached as the current child. isRunning,
 * set by startAnimation and stopAnimation, decides whether a newly selected armature plays or
 * stops at animationName, while isPlay alone gates advanceTime. A time scale, once set, goes to
 * every cached armature and to each added later.
 */
package rs.lib.gl.dragonBones

import dragonBones.Armature
import dragonBones.ArmatureFactory
import log.Log2
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.DisplayObjectContainer

/**
 * Dragonbones armature controller
 */
abstract class ArmatureController(@JvmField var display: DisplayObjectContainer) {
    protected lateinit var armatureFactory: ArmatureFactory
    var currentArmature: Armature? = null
        protected set
    protected var armatureMap = HashMap<String, Armature>()
    var isPlay = false
        /**
         * The JVM names keep this property from clashing with the explicit isPlay() and setPlay()
         * methods, which compile to the same signatures.
         */
        @JvmName("isPlayProperty") get
        @JvmName("setPlayProperty") set

    fun isPlay(): Boolean = isPlay

    fun setPlay(value: Boolean) {
        isPlay = value
    }
    private var isRunning = false
    /**
     * NaN means no scale has been set, so addArmature leaves new armatures at their own scale.
     */
    private var timeScale = Float.NaN
    private var animationName: String? = null
    var onArmatureChange = Signal()

    /**
     * Detaches the current armature first, then disposes every cached one; the map itself is not
     * cleared.
     */
    fun dispose() {
        selectArmature(null)
        for ((_, value) in armatureMap) {
            val armature = value
            armature.dispose()
        }
        this.isDisposed = true
    }

    fun addArmature(a: Armature) {
        // An armature with an existing name replaces the cached entry, and a null name throws.
        armatureMap[(a.name ?: throw IllegalStateException("Required value was null."))] = a
        if (!timeScale.isNaN()) {
            a.animation.setTimeScale(timeScale)
        }
    }

    fun removeArmature(name: String) {
        armatureMap.remove(name)
    }

    fun selectArmature(name: String?): Armature? {
        // Selecting the current name returns early with no signal; this also makes
        // selectArmature(null) a no-op when nothing is selected.
        if (currentArmature?.name == name) return currentArmature
        currentArmature?.let {
            val display = it.display
            if (display.parent != null) {
                this.display.removeChild(display)
            }
            // Its animation is stopped only while running.
            if (isRunning) {
                it.animation.stop()
            }
            currentArmature = null
        }
        if (name == null) return null
        val armature = requestArmature(name)
        val display = armature.display
        this.display.addChild(display)
        currentArmature = armature
        // A new armature follows the running state: it plays when running, else stops at the same
        // animation (none while no animation name is set).
        animationName?.let { if (isRunning) armature.animation.gotoAndPlay(it) else armature.animation.gotoAndStop(it) }
        doAfterArmatureChange()
        onArmatureChange.dispatch()
        return armature
    }

    protected open fun doAfterArmatureChange() {}

    fun advanceTime(deltaTime: Long) {
        if (!isPlay) {
            return
        }
        // While isPlay is true a current armature is required, otherwise checkNotNull throws.
        checkNotNull(currentArmature).advanceTime(deltaTime)
    }

    fun startAnimation() {
        if (isRunning) {
            return
        }
        // isRunning is set even when playback is skipped below, so a later selectArmature with an
        // animation name set will play.
        isRunning = true
        if (currentArmature == null || animationName == null) {
            Log2.warn("no armature selected or track name is not set, skipped")
            return
        }
        val animation =     currentArmature!!.animation
        if (!animation.isPlaying) {
            animation.gotoAndPlay(animationName)
        }
        checkNotNull(animation.state).play()
    }

    fun setTimeScale(value: Float) {
        if (timeScale == value) return
        timeScale = value
        for ((_, armature) in armatureMap) {
            armature.animation.setTimeScale(value)
        }
    }

    fun setAnimationName(value: String) {
        // Only stored; the current armature picks it up on a later selectArmature or
        // startAnimation.
        if (animationName == value) return
        animationName = value
    }

    fun stopAnimation() {
        if (!isRunning) return
        isRunning = false
        // Throws if the running flag is set while no armature is selected.
        val animation = checkNotNull(currentArmature).animation
        if (animation.isPlaying) {
            animation.stop()
        }
    }

    fun requestArmature(key: String): Armature {
        return armatureMap[key] ?: run {
            val instance = buildArmature(key)
            addArmature(instance)
            instance
        }
    }

    fun requireCurrentArmature(): Armature {
        return this.currentArmature ?: throw IllegalStateException("Required value was null.")
    }

    abstract fun buildArmature(key: String): Armature

    var isDisposed = false
        private set

}
