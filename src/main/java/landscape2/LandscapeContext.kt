/*
 * Holds the shared state that landscapes draw from: the moment model, the derived sky, fog and
 * flash colors, wind, the sound pool and the host's options. Changes are batched. Setters and the
 * color helpers call ensureChanges, which reuses or creates a ChangeFlags and invalidates a
 * deferred validator. When that validator runs, the batch is stamped with this context, cleared
 * and dispatched on changeEvent. The moment model's change signal drives onMomentModelChange,
 * which recomputes sky and fog colors and merges the model delta into the pending batch.
 * Construction runs one full update and starts the frame timer; dispose unhooks the listener and
 * releases the helpers.
 */
package landscape2

import app.bridge.Callback2
import log.Log2
import app.menu.FontStyle
import app.sound.SoundFactory
import app.sound.SoundManager
import app.sound.SoundPool2
import effects.LandscapeEffects
import rs.lib.mp.color.ColorUtil
import rs.lib.mp.color.Hsl as HslColor
import rs.lib.mp.color.ColorUtil as HslConverter
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.Stage
import rs.lib.mp.thread.Validator as DeferredAction
import rs.lib.mp.time.Moment
import yo.lib.mp.gl.landscape.core.OrderedMapHolder
import yo.lib.mp.model.landscape.eggHunt.EggHuntModel
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.moment.MomentAstro
import yo.lib.mp.model.location.moment.MomentDay
import yo.lib.mp.model.location.moment.MomentModel
import yo.lib.mp.model.location.moment.MomentModelDelta
import yo.lib.mp.model.weather.MomentWeather
import kotlin.math.max
import kotlin.math.min

abstract class LandscapeContext(val renderer: MpPixiRenderer, val momentModel: MomentModel, val soundManager: SoundManager) {
    var name: String? = null
    var enabled = false
    /**
     * The batch being collected; it is null from the moment it is dispatched until the next
     * ensureChanges call.
     */
    private var changes: ChangeFlags? = null
    var revision = 0

    /** The width of the frame the TV screen keeps around the landscape (its overscan). */
    var borderWidth = 0f

    /**
     * Like the other guarded setters, an equal value returns early, so no validation is scheduled
     * for a no-op assignment.
     */
    var alpha = 0F
        set(value: Float) {
            if (field == value) {
                return
            }
            field = value
            ensureChanges().allChanged = true
        }
    var level = 0
    val moment: Moment
    var sunColor: FontStyle? = null
    var ambientColor: FontStyle? = null
    var speed = 0F
    var visible = true
        set(value: Boolean) {
            if (field == value) {
                return
            }
            field = value
            ensureChanges().allChanged = true
        }
    val skyColors: SkyColors
    val fog: WaveScale
    /**
     * Wind direction at which windSign flips; see windSign for the arithmetic.
     */
    private var windOffset = 180F
    val waterColors: LightningState

    /**
     * Unlike the other flags, this setter does not touch the change batch; it notifies visibility
     * listeners, the frame timer and the flash state directly.
     */
    var outdoor: Boolean = false
        set(value: Boolean) {
            if (field == value) {
                return
            }
            field = value
            visibilityEvent.dispatch(null)
            renderer.frameTimer.setOutdoor(value)
            waterColors.setOutdoor(value)
        }
    var dense: Boolean = false
        set(value: Boolean) {
            if (field == value) {
                return
            }
            field = value
            ensureChanges().allChanged = true
        }
    /**
     * Marks the batch pending instead of allChanged, so only a validation is scheduled, without
     * flagging a full redraw.
     */
    var lightVisible = true
        set(value) {
            if (field == value) {
                return
            }
            field = value
            ensureChanges().isPending = true
        }
    /**
     * Scratch HSL value reused by findColorTransform for the snow tints; it is overwritten on each
     * use.
     */
    private var overlayColor: HslColor = HslColor()
    var clipMode = "clip"
    private val visibilityEvent = Signal<Any?>()
    val changeEvent = Signal<DeltaEvent>()

    /** Dispatched when play is switched on or off. */
    val onPlayChange = Signal<Any?>()

    /**
     * The helpers are built here with this context, and they must exist before the later init
     * block runs its first full update, which calls into all three.
     */
    init {
        moment = momentModel.moment
        skyColors = SkyColors(this)
        fog = WaveScale(this)
        waterColors = LightningState(this)
    }

    private val effects: OrderedMapHolder = OrderedMapHolder()
    val landscapeEffects: LandscapeEffects = LandscapeEffects(this)
    var eggHunt: EggHuntModel = EggHuntModel(null)
    var effectsState: EffectsState = EffectsState()
    /**
     * Clears changes before dispatching, so flags that listeners set during the dispatch go into a
     * fresh batch and schedule another validation instead of being lost.
     */
    private val validateTask = object : Callback2 {
        override fun run() {
            val delta = changes
            if (delta == null) {
                Log2.i("LandscapeContext.validate(), delta is null")
                return
            }
            delta.context = this@LandscapeContext
            changes = null
            changeEvent.dispatch(DeltaEvent(Event.CHANGE, delta))
        }
    }
    private val validateRunner: DeferredAction = DeferredAction(validateTask, "LandscapeContext.validate()")
    private var serial = ++instanceCounter
    /**
     * Maps the direction to the range -180..180 around windOffset and keeps only its sign.
     * Example: direction 90 gives (90-180+360)%360-180 = 90, so +1; direction 270 gives 90-180 =
     * -90, so -1; direction 0 gives 0, which also counts as +1. A NaN direction gives NaN.
     */
    private val windSign: Float
        get() = ((momentModel.weather.wind.direction.value - windOffset + 360) % 360 - 180).let { h ->
            if (h.isNaN()) Float.NaN else if (h >= 0) 1f else -1f
        }
    private var soundHandle: SoundPool2? = SoundFactory.createSoundPool(soundManager)

    /**
     * The pool that the landscape's short sounds play through; null when sound can't be had.
     */
    fun getSoundPool(): SoundPool2? = soundHandle

    /**
     * JvmName keeps this getter from clashing on the JVM with getSoundPool(); windSpeed uses the
     * same device.
     */
    val soundPool: SoundPool2?
        @JvmName("soundPoolProperty") get() = soundHandle

    /**
     * This block has to stay below validateRunner and the helper fields, because the synthetic
     * all-true delta goes through ensureChanges and recomputes every color before the frame timer
     * starts.
     */
    init {
        momentModel.onChange.addLambda(this::onMomentModelChange)
        val delta = MomentModelDelta()
        delta.all = true
        onMomentModelChange(DeltaEvent(Event.CHANGE, delta))
        renderer.frameTimer.start()
    }

    /**
     * Fills v with eight floats through writeColorRamp: a multiply color scaled by the fog's
     * transparency, then the fog color scaled by its opacity. The alpha parameter is passed to the
     * fog as a distance. While the flash state is active, the fog color is pushed toward white and
     * the multiply stays white. For type "light" the multiply also stays white. Every other type
     * takes the sky color, times color when that is not white. The two snow types then brighten
     * it.
     */
    fun findColorTransform(v: FloatArray, alpha: Float, type: String? = "ground", color: Int = 0xffffff) {
        val phase = momentModel.weather.sky.getOvercastTransitionPhase()
        val ice = waterColors.isFlashing()
        var start = fog.getTintArgb(alpha)
        var end = 0xffffff
        if (ice) {
            val wetness = waterColors.getFlashIntensity()
            // The fog's top byte as a fraction; for example, a byte of 128 gives about 0.502. The
            // flash intensity can raise this alpha but never lower it.
            val fogAlpha = ((start shr 24) and 0xFF) / 255f
            start = ColorUtil.withAlpha(
                ColorUtil.interpolate(0xffffff, fogAlpha.toFloat(), start and 0xffffff),
                max(fogAlpha.toFloat(), wetness)
            )
        } else if (type != "light") {
            end = if (color == 0xffffff) skyColors.getColor() else ColorUtil.multiply(color, skyColors.getColor())
            // air_snow makes a grey: lightness times 2.5, capped at 1, with saturation 0. snow
            // multiplies lightness by 1.5 and mixes the result with the plain sky tint by the
            // overcast phase.
            if (type == "air_snow") {
                overlayColor = HslConverter.rgbToHsl(end, overlayColor)
                overlayColor.setLightness(min(1f, overlayColor.getLightness() * 2.5f))
                overlayColor.setSaturation(0f)
                end = HslConverter.hslToRgb(overlayColor)
            } else if (type == "snow") {
                overlayColor = HslConverter.rgbToHsl(end, overlayColor)
                overlayColor.setLightness(min(1f, overlayColor.getLightness() * 1.5f))
                end = ColorUtil.mix(HslConverter.hslToRgb(overlayColor), end, phase)
            }
        }

        // The local variables are passed crosswise: end, the multiply color, fills slots 0 to 2,
        // and start, the fog ARGB, fills slots 4 to 6.
        ColorUtils.writeColorRamp(v, end, start)
    }

    /**
     * Without location info the update is skipped entirely and no flags are set. Otherwise the
     * order matters. The flash state updates first because getBaseColor reads it. reset clears the
     * cached base color before the fog reads it. The night tint is computed before fog.update,
     * because the day tint reads the fog's night color and density.
     */
    private fun onMomentModelChange(event: DeltaEvent?) {
        val infoMs = momentModel.location.getInfo()
        if (infoMs == null) {
            return
        }
        waterColors.update(null)
        skyColors.reset()

        fog.updateNightTint()
        skyColors.update()
        fog.update()
        // The event must be non-null and carry a MomentModelDelta, or this cast throws.
        val delta = (event as DeltaEvent).value as MomentModelDelta
        val changes = ensureChanges()
        if (delta.all) {
            changes.allChanged = true
        }
        // The delta is replaced by the latest one, while the weather and day flags accumulate by
        // OR across calls in the same batch.
        changes.delta = delta
        changes.weatherChanged = changes.weatherChanged || delta.weather
        changes.dayChanged = changes.dayChanged || delta.day
    }

    /**
     * Applying the model first lets any change it signals reach the pending batch before the
     * validator is asked to validate.
     */
    fun applyAndValidate() {
        momentModel.apply()
        validateRunner.validate()
    }

    /**
     * The sound pool is nulled after disposal, so soundPool, getSoundPool and getSoundHandle
     * return null from then on.
     */
    open fun dispose() {
        soundHandle?.dispose()
        soundHandle = null
        validateRunner.dispose()
        momentModel.onChange.removeLambda(this::onMomentModelChange)
        waterColors.dispose()
        fog.dispose()
        skyColors.dispose()
        landscapeEffects.dispose()
    }

    /**
     * Every call invalidates the validator, even when the existing batch is reused, so any flag a
     * caller sets on the result is dispatched in the next validation.
     */
    fun ensureChanges(): ChangeFlags {
        val result = changes ?: ChangeFlags().also { changes = it }
        validateRunner.invalidate()
        return result
    }

    fun getAstro(): MomentAstro = momentModel.astro
    fun getDay(): MomentDay = momentModel.day
    fun getLocation(): Location = momentModel.location
    fun getEffects(): OrderedMapHolder = effects
    fun getVisibilityEvent(): Signal<Any?> = visibilityEvent
    fun getSoundHandle(): SoundPool2? = soundHandle
    fun getRendererState(): Stage = renderer.getStage()

    /**
     * The stage the landscapes of this context are drawn on.
     */
    val stage: Stage
        get() = renderer.getStage()

    /**
     * How the host shows the landscape; 4 is the live wallpaper, where the land covers the view.
     */
    var mode = 0

    private var parallaxEnabled = false

    fun isParallaxEnabled(): Boolean = parallaxEnabled

    fun setParallaxEnabled(value: Boolean) {
        parallaxEnabled = value
    }

    private var bottomOffset = 0f

    /**
     * Height of the strip the host covers at the bottom of the view, in pixels.
     */
    fun bottomInset(): Float = bottomOffset

    fun setBottomOffset(value: Float) {
        bottomOffset = value
    }
    fun getWeather(): MomentWeather = momentModel.weather

    val windSpeed: Float
        @JvmName("windSpeedProperty") get() = getWindSpeed()

    /**
     * Prefers the gust speed, falls back to the mean speed and then to 0, and applies windSign.
     * Example: gusts NaN, speed 5, direction 270 gives -5. When the direction is unknown, it logs
     * and returns the unsigned value.
     */
    fun getWindSpeed(): Float {
        var result = getWeather().wind.gustsSpeed.value
        if (result.isNaN()) {
            result = getWeather().wind.speed.value
        }
        if (result.isNaN()) {
            result = 0f
        }
        val sign = windSign
        return if (sign.isNaN()) {
            Log2.i("wind sign is missing")
            result
        } else result * sign
    }

    /**
     * What the app showing this context offers: simple display, sound switch, the app's UI skin.
     */
    val platform = LandscapePlatform(this)

    /**
     * Size of the app's UI skin, as the landscape controller found it on attach.
     */
    var skinWidth = 0
    var skinHeight = 0

    /**
     * True when the shown landscape came from a forced reload.
     */
    var reloading = false

    /**
     * Share of the sky mask, in percent, that counts as medium (remote config).
     */
    var medMaskPercent = 0

    /**
     * Backing state for the play, fun and magic-parallax accessors below; only the fun and
     * parallax setters schedule a full redraw.
     */
    private var play = false
    private var funEnabled = true
    private var magicParallax = false

    fun isPlay(): Boolean = play

    /**
     * Play follows the host; a paused context keeps its sounds muted.
     */
    fun setPlay(value: Boolean) {
        if (play == value) return
        play = value
        updateSoundMute()
        onPlayChange.dispatch(null)
    }

    /**
     * The pool is muted unless the context is playing and the platform's sound option is enabled;
     * when there is no pool, nothing happens.
     */
    internal fun updateSoundMute() {
        soundHandle?.setMuted(!play || !platform.sound.isEnabled)
    }

    /**
     * The "have fun" option: landscapes may show their playful extras.
     */
    fun isFunEnabled(): Boolean = funEnabled

    fun setFunEnabled(value: Boolean) {
        if (funEnabled == value) return
        funEnabled = value
        ensureChanges().allChanged = true
    }

    /**
     * Photo landscapes move their layers with the tilt.
     */
    fun isMagicParallax(): Boolean = magicParallax

    fun setMagicParallax(value: Boolean) {
        if (magicParallax == value) return
        magicParallax = value
        ensureChanges().allChanged = true
    }

    override fun toString(): String {
        return super.toString() + ", name=" + name
    }

    /**
     * Recomputes the night tint, drops the cached sun base color and flags light, then lets
     * onAirChanged flag air and recompute both fog tints.
     */
    fun refreshColors() {
        fog.updateNightTint()
        skyColors.invalidate()
        fog.onAirChanged()
    }

    private object ColorUtils {
        /**
         * Slots 0 to 2 hold start's RGB scaled by (1 - endOpacity) * a / 256, slot 3 holds a,
         * slots 4 to 6 hold end's RGB scaled by endOpacity / 255, and slot 7 holds 0. Example: an
         * end alpha byte of 128 with a = 1 gives endOpacity 0.5. A start channel of 255 then
         * becomes about 0.498, and an end channel of 255 becomes 0.5.
         */
        fun writeColorRamp(to: FloatArray, start: Int, end: Int, a: Float = 1f) {
            val toOpacity = ((end shr 24) and 255) / 256f * a
            val alphaFactor = (1f - toOpacity) * a / 256f
            to[0] = ((start shr 16) and 255) * alphaFactor
            to[1] = ((start shr 8) and 255) * alphaFactor
            to[2] = (start and 255) * alphaFactor
            to[3] = a
            val endAlphaFactor = toOpacity / 255
            to[4] = ((end shr 16) and 255) * endAlphaFactor
            to[5] = ((end shr 8) and 255) * endAlphaFactor
            to[6] = (end and 255) * endAlphaFactor
            to[7] = 0f
        }
    }

    companion object {
        private var instanceCounter = 0L
    }
}
