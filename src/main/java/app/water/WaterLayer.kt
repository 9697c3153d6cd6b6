/*
 * Draws a water or ice surface over the landscape as one shader-driven quad. doInit clones the
 * manifest water config, fills the uniform arrays, creates fallback textures, a shared frame
 * buffer, geo-wave data and, if enabled, ripple simulations; updateMacros then picks the shader,
 * and updateUniforms derives sun, fog, wind and colour values from the sky model. Sky events, play
 * changes and finished texture loads re-run updateUniforms, while option setters post updateMacros
 * to the renderer. Each doRender advances time-based offsets, steps ripples and geo waves, uploads
 * uniforms, binds textures to fixed units and draws the quad clipped to the mask rectangle.
 * currentConfig is replaced only when the surface type changes, and applyWind writes into it and
 * into the params arrays, so those arrays must exist before applyWind runs.
 */
package app.water

import landscape2.LandscapeContext
import landscape2.WaveScale
import app.math.Interpolation
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.core.Color2
import gl.FrameBuffer
import particles.GL
import particles.RectDrawer
import particles.ShaderProgram
import particles.Vector2
import particles.Vector4
import rs.lib.mp.pixi.DisplayNode
import rs.lib.mp.pixi.GlDisplayObject
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.MutablePoint
import rs.lib.mp.pixi.PixiEvent
import rs.lib.mp.pixi.Rectangle
import sky.SkyModel
import app.weather.landscape.AppdataTextureTask
import core.Clock
import log.Log2
import yo.lib.mp.gl.landscape.core.LandscapeReflection
import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.lib.mp.model.landscape.WaterConfig
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sign
import kotlin.math.sqrt

class WaterLayer(val landscapeView: LandscapeView) : GlDisplayObject() {

    /**
     * Draws the single quad at the end of doRender.
     */
    private val meshDrawer = RectDrawer()

    /**
     * Slot indices into textures; NUM is not a slot but the count that sizes the array to 4
     * entries.
     */
    enum class TextureSlot (private val index: Int) {
        RIPPLE(0), FOAM(1), ICE(2), NOISE(3), NUM(4);

        fun getIndex() = index
    }

    /**
     * Load task per slot, null until loadTexture is called for it; a slot whose task failed can be
     * loaded again.
     */
    private val textures = arrayOfNulls<DisplayNode>(TextureSlot.NUM.getIndex())
    /**
     * Shader cache filled lazily by loadShader: index 0 holds the water program, index 1 the ice
     * program; both are released in disposeGl.
     */
    private val shaders: Array<ShaderProgram?> = arrayOfNulls(2)

    enum class SurfaceType {
        UNKNOWN, LIQUID, ICE
    }

    /**
     * Stays UNKNOWN until the first selectSurface, so the first real type always differs from it
     * and counts as a change.
     */
    private var surfaceType: SurfaceType = SurfaceType.UNKNOWN


    /**
     * x and y are the renderer size in pixels, z and w the land aspect as width/height and
     * height/width; horizonListener swaps x and y when the stage orientation flips.
     */
    var resolution = Vector4(0f, 0f, 1f, 1f)
    /**
     * xyz receive the fog colour from setFogColor, w the density computed in updateFogDistance.
     */
    private var fogParams = Vector4(1f, 1f, 1f, 0f)
    /**
     * Filled in updateUniforms: x, bottom-up y, radius, and intensity of the sun or moon.
     */
    private var sunParams = floatArrayOf(0f, 0f, 0f, 0f)
    private var sunColor = Vector4(1f)
    private var daytimeColor = Vector4(1f)
    private var ambientColor = Vector4(1f)
    private var waterColor = Vector4(1f)
    private var overcastFactor = 1f

    /**
     * Recomputed at the start of every frame from the layer and renderer sizes.
     */
    private var uvRatio = Vector2()
    /**
     * -1 means no touch is in progress.
     */
    private var touchId = -1
    /**
     * Shared scratch point: updateUniforms stores the sun or moon position in it, and doMotion
     * stores the pointer position.
     */
    private val touchPosition = MutablePoint()
    private var waveFrequency = Vector2()
    /**
     * xy hold the high-frequency scroll and zw the low-frequency scroll; doRender wraps each
     * component every frame.
     */
    private var scrollOffset = Vector4()
    private var flowDirection = Vector2(1f, 0f)
    /**
     * Rain ripples and touch ripples; both are set up only by initRipples, and ripplesInitialized
     * guards their use and disposal.
     */
    private var rippleRipples = RippleSimulation()
    private var touchRipples = RippleSimulation()
    private val geoWaveData = GeoWaveData()

    /**
     * Wave phases kept in [0, 1) by doRender.
     */
    private var waveOffset = Vector2()

    /**
     * Feature flags; updateMacros turns each one into a shader macro, and each setter re-runs it
     * once the layer is initialized.
     */
    private var subsurface = true
    private var beach = true
    private var winterIce = true
    private var foamLocal = true
    private var deepWater = false
    private var foamGlobal = true
    private var foamShadow = true
    private var interactiveWaves = false
    private var ripplesInitialized = false
    private var snow = true

    val landscapeModel: LandscapeContext
        get() = landscapeHost.landscape

    val landscapeHost: SkyModel
        get() = landscapeView.skyLayer.getSky().getModel()

    /**
     * Throws IllegalStateException when the manifest has no water section.
     */
    val manifestConfig: WaterConfig
        get() = checkNotNull(landscapeView.viewInfo.manifest.water)

    /**
     * Set only by selectSurface; reading it before the first call throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var currentConfig: WaterConfig

    private var initialized = false
    val isInitialized: Boolean get() = initialized
    /**
     * Clock value at the end of doInit; doRender measures frame time in seconds from it.
     */
    private var startTime: Long = 0

    private var lastTime: Float = 0.0f
    /**
     * Sums only the deltas of frames that are playing, so it stands still while paused.
     */
    private var elapsedTime: Float = 0.0f
    private var fadeFactor: Float = 0.0f

    /**
     * applyWind maps a non-negative wind onto [0.03, 1]: speedFactor is capped at 1, then scaled
     * by 0.97 and raised by 0.03.
     */
    private var windStrength: Float = 0.0f
        private set

    companion object {
        /**
         * Linear in speed up to a cap of 1: 8^1.5 × 0.836 ≈ 18.92, so a speed of 9.46 gives about
         * 0.5, and any speed at or above 18.92 gives 1.
         */
        fun speedFactor(speed: Float): Float {
            return Math.min((speed / (8f.pow(1.5f) * 0.836f)), 1f)
        }
    }

    /**
     * 1x1 textures created in doInit; they are bound in place of ripple, foam, ice or noise
     * textures that have not loaded yet.
     */
    private lateinit var rippleDummy: MpTexture
    private lateinit var transparentDummy: MpTexture
    private var customTexture: MpTexture? = null
    private var maskTexture: MpTexture? = null

    /**
     * 256x256 buffer created in doInit and shared by geoWaveData and both ripple simulations.
     */
    private lateinit var fbo: FrameBuffer

    lateinit var reflection: LandscapeReflection

    /**
     * x is units-to-meters, y the fog distance around the sun or moon, z the bottom-up horizon y,
     * w a density curve from updateFogDistance.
     */
    private lateinit var fogParams2: FloatArray

    /**
     * Rotation built from the config's angleX and uploaded as the mat2 rotation uniform.
     */
    lateinit var rot: Vector4

    private var width = 0f
    private var height = 0f
    /**
     * When non-zero, doRender uses this time instead of the clock and treats the layer as playing
     * even if the landscape is paused.
     */
    var timeOverride: Long = 0L

    // Swaps the resolution when it no longer matches the stage orientation
    private val horizonListener = object : EventListener<Any> {
        override fun onEvent(event: Any) {
            val stage = checkNotNull(stage)
            // Portrait stage with a landscape resolution, or the reverse; equal width and height
            // count as landscape.
            if (stage.getViewWidth() < stage.getViewHeight() && resolution.getX() > resolution.getY()
                    || stage.getViewWidth() >= stage.getViewHeight() && resolution.getX() < resolution.getY()) {
                resolution = resolution.swapped()
            }
        }
    }

    /**
     * Built in doInit, rewritten by applyWind, and uploaded as the params to params4 vec4 uniforms
     * (params3 as a copy); params5 goes out only while foam is active.
     */
    lateinit var params: FloatArray
    lateinit var params2: FloatArray
    lateinit var params3: FloatArray
    lateinit var params4: FloatArray
    lateinit var params5: FloatArray

    /**
     * Told whether liquid water is animating, so it can start or stop its own playback.
     */
    private var listener: WaterEffect? = null

    /**
     * Returns the container only after a successful load; on null, callers bind transparentDummy
     * instead.
     */
    private fun getLoadedTexture(index: Int): MpTexture? {
        val task = textures[index]
        if (task != null && task.isSuccess) {
            return task.container
        }
        return null
    }

    /**
     * Foam needs the config's permission and at least one of the local or global foam flags.
     */
    private fun hasActiveFoam(): Boolean {
        return currentConfig.getAllowFoam() and (foamGlobal or foamLocal)
    }

    private fun isAnimatingLiquid(): Boolean {
        // Only liquid water animates; ice never does, even while the landscape plays.
        return (landscapeView.landscape.isPlay() and (surfaceType == SurfaceType.LIQUID))
    }

    private fun onLandscapeChange(value: Any?) {
        listener?.setPlaying(isAnimatingLiquid())
        updateUniforms()
    }

    private fun onSkyChange(e: DeltaEvent) {
        updateUniforms()
    }

    /**
     * The cast means any event on this dispatcher that is not a DeltaEvent throws
     * ClassCastException.
     */
    private val skyListener = EventListener<Any?> { onSkyChange(it as DeltaEvent) }
    private val landscapeListener = EventListener<Any?> { onLandscapeChange(it) }

    /**
     * Rebuilds the macro list from the manifest on every call, so a flag that is switched off
     * drops its macro. For example, a config fov of 20 adds SEA_TRACING_MODE 1, and a fov of 25 or
     * more adds SEA_TRACING_MODE 0.
     */
    private fun updateMacros() {
        currentConfig.setMacros(manifestConfig.getMacros().toMutableList())
        if (maskTexture == null) {
            currentConfig.getMacros().add("NO_MASK")
        }
        if (subsurface) {
            currentConfig.getMacros().add("SSS")
        }
        if (beach) {
            currentConfig.getMacros().add("BEACH")
        }
        if (deepWater) {
            currentConfig.getMacros().add("DEEP_WATER")
        }
        if (currentConfig.getAllowFoam()) {
            if (foamLocal) {
                currentConfig.getMacros().add("FOAM_LOCAL")
            }
            if (foamGlobal) {
                currentConfig.getMacros().add("FOAM_GLOBAL")
            }
            if (foamShadow) {
                currentConfig.getMacros().add("FOAM_SHADOW")
            }
        }
        if (currentConfig.getAllowInteractive() && interactiveWaves) {
            currentConfig.getMacros().add("INTERACTIVE")
        }
        if (snow) {
            currentConfig.getMacros().add("SNOW")
        }
        if (currentConfig.getFov() < 25f) {
            currentConfig.getMacros().add("SEA_TRACING_MODE 1")
        } else {
            currentConfig.getMacros().add("SEA_TRACING_MODE 0")
        }
        // A reused shader needs the new macros applied to it
        val prevShader = shader
        // loadShader returns the cached program when one exists, so prevShader equals shader
        // whenever the cache was hit; a newly acquired program already got these macros when it
        // was acquired.
        shader = loadShader(surfaceType)
        if (prevShader == shader) {
            shader?.rebuild(currentConfig.getMacros().toSet())
        }
        // Geo-wave rendering receives the same macro list as the surface shader.
        geoWaveData.setMacros(currentConfig.getMacros())
    }

    private fun updateUniforms() {
        // Before the GL context exists, nothing here can run, because selectSurface may load
        // textures and updateMacros may acquire shaders.
        if (!isGlInitialized) return
        val prevSurfaceType = surfaceType
        selectSurface()
        if (prevSurfaceType != surfaceType) {
            updateMacros()
        }
        // Squared clear-sky share: an overcast phase of 0.5 gives (1 - 0.5)^2 = 0.25.
        overcastFactor = (1f - landscapeModel.getWeather().sky.getOvercastTransitionPhase()).pow(2)
        val touchY = landscapeView.horizonGlobalY
        landscapeHost.getScaledSunPosition(touchPosition)
        // Screen-space radius of the sun's disc.
        var z = landscapeHost.sunSize * landscapeHost.getScale() / 2f
        // The sun counts as in the sky when its centre minus 0.9 of its radius has a smaller
        // global y than the manifest horizon level converted to global coordinates.
        val inSky = touchPosition.y - 0.9f * z < localToGlobal(MutablePoint(0f, landscapeView.viewInfo.manifest.horizonLevel.toFloat())).y
        val sunColorCur: Int
        val waterColorCur: Float
        if (inSky) {
            landscapeHost.getScaledSunPosition(touchPosition)
            sunColorCur = landscapeHost.interpolatedColor
            waterColorCur = landscapeView.computeOcclusionFactor(touchPosition.x, touchPosition.y, z)
        } else {
            // Below the horizon the moon takes over: its position and radius are used, the light
            // colour is fixed white, and waterColorCur holds the moon's occlusion factor.
            landscapeHost.getScaledMoonPosition(touchPosition)
            z = landscapeHost.moonSize * landscapeHost.getScale() / 2f
            waterColorCur = landscapeView.computeOcclusionFactor(touchPosition.x, touchPosition.y, z)
            sunColorCur = 0xFFFFFF
        }
        val wind = landscapeModel.getWeather().wind
        // The absolute value is passed, so applyWind sees a sign of 1 here, or 0 when there is no
        // wind, which sets the wind speeds to zero.
        applyWind(abs(landscapeModel.getWindSpeed()))
        val rad = wind.direction.value
        // A direction that is infinite or NaN falls back to -90.
        if (rad.isInfinite() || rad.isNaN()) {
            updateFlowDirection(-90f)
        } else {
            updateFlowDirection(wind.direction.value)
        }
        // Depends on the vertical gap between the light and horizonGlobalY. With no gap the result
        // is the full radius z; with a gap of 4/3 z or more it drops to 0.
        val fogDist = sqrt(max(1f - abs(touchPosition.y - touchY) / z * 0.75f, 0f)) * z
        updateFogDistance(landscapeModel.fog.getVisibility())
        setFogColor(landscapeModel.fog.color)
        fogParams2[1] = fogDist

        fogParams2[2] = localToGlobal(MutablePoint(0f, currentConfig.getHorizonLevel())).y
        // Flips the horizon y to count from the bottom, as sunParams[1] does.
        fogParams2[2] = resolution.getY() - fogParams2[2] - 1f

        val precipitation = landscapeModel.getWeather().sky.precipitation
        // -100 is the default when there is no rain; only rain with a resolved density above
        // 0.0001 replaces it.
        rippleRipples.setRainDensity(-100f)
        if(precipitation.isRain) {
            val amount = precipitation.resolveDensity()
            if (amount > 0.0001f) {
                rippleRipples.setRainDensity(amount)
            }
        }
        val daytimeColorCur: Color2
        if (landscapeView.viewInfo.isNight()) {
            // At night the daytime tint is white, so it leaves the colours unchanged.
            daytimeColorCur = Color2(1f)
        } else {
            daytimeColorCur = Color2(landscapeModel.skyColors.getColor())
        }
        if (surfaceType == SurfaceType.LIQUID) {
            val fogColorCur = Color2(landscapeModel.fog.color)
            waterColor.setColor(Color2(currentConfig.getColor()))
            waterColor.setColor(waterColor.toColor().multiply(daytimeColorCur))
            // Liquid water keeps 0.4 of the tinted config colour and adds 0.24 of the fog colour.
            waterColor.setColor(waterColor.toColor().scale(0.39999998f).add(fogColorCur.scale(0.24000001f)))
        } else {
            waterColor.setColor(Color2(currentConfig.getColor()))
            waterColor.setColor(waterColor.toColor().multiply(daytimeColorCur))
        }
        // The colour is multiplied by itself, so a channel of 0.5 becomes 0.25.
        waterColor.setColor(waterColor.toColor().multiply(waterColor.toColor()))
        this.daytimeColor.setColor(daytimeColorCur)
        // Must follow overcastFactor, which computeFadeFactor reads, and come before sunParams[3],
        // which uses the result.
        fadeFactor = computeFadeFactor()
        val sunParams = sunParams
        sunParams[0] = touchPosition.x
        sunParams[1] = resolution.getY() - touchPosition.y - 1f
        sunParams[2] = z
        // Light intensity is occlusion × clear-sky share × wind fade; for example 1 × 0.25 × 0.8 =
        // 0.2.
        sunParams[3] = waterColorCur * overcastFactor * fadeFactor
        sunColor.setColor(Color2(sunColorCur))
        sunColor.setW(overcastFactor)
        // The ambient alpha flags whether the sun (1) or the moon (0) is the light.
        ambientColor = Vector4(daytimeColorCur, if (inSky) 1f else 0f)
    }


    /**
     * Touches lateinit resources created in doInit, so it must only run after doInit has
     * completed.
     */
    private fun disposeGl() {
        geoWaveData.release(isGlInitialized)
        if (ripplesInitialized) {
            rippleRipples.dispose()
            touchRipples.dispose()
            ripplesInitialized = false
        }
        rippleDummy.dispose()
        transparentDummy.dispose()
        fbo.dispose()
        renderer.getShaderFactory().release(shaders[0])
        renderer.getShaderFactory().release(shaders[1])
        // Clearing the cache makes the next loadShader acquire fresh programs.
        shaders[0] = null
        shaders[1] = null
        shader = null
    }

    /**
     * Winter with winterIce on selects ice; otherwise liquid. Texture loads run on every call and
     * do nothing while a load is running or done. The early returns keep currentConfig when the
     * type is unchanged, so values applyWind wrote into it survive; a change replaces it with a
     * fresh manifest clone.
     */
    private fun selectSurface() {
        if (landscapeModel.getDay().seasonId == "winter" && winterIce) {
            loadTexture(TextureSlot.ICE, "water/ice_0.jpg", 44)
            loadTexture(TextureSlot.NOISE, "water/noise_0.jpg", 60)
            if (surfaceType == SurfaceType.ICE) return
            surfaceType = SurfaceType.ICE
            currentConfig = manifestConfig.clone()
            currentConfig.setIceParameters()
        } else {
            loadTexture(TextureSlot.FOAM, "water/foam_0.jpg", 44)
            if (surfaceType == SurfaceType.LIQUID) return
            surfaceType = SurfaceType.LIQUID
            currentConfig = manifestConfig.clone()
        }
        listener?.setPlaying(isAnimatingLiquid())
    }

    /**
     * Ice always returns 1. For liquid the result is 1 − (1 − ramp) × overcastFactor, where ramp
     * is the smoothed windStrength over [0, 0.17]; a fully overcast phase gives overcastFactor 0
     * and so also 1.
     */
    private fun computeFadeFactor(): Float {
        var fadeFactor = 1f
        if ( surfaceType == SurfaceType.LIQUID) fadeFactor -= (1f - Interpolation.smoothStep(Interpolation.linearStep(windStrength, 0f, 0.17f))) * overcastFactor
        return fadeFactor
    }

    /**
     * The ice program uses index 1 and the water program index 0; a new program is acquired with
     * the current macros and cached in its index.
     */
    private fun loadShader(surfaceType: SurfaceType): ShaderProgram {
        var shaderId: String
        var existingShader: ShaderProgram?
        if (surfaceType == SurfaceType.ICE) {
            shaderId = "ice"
            existingShader = shaders[1]
        } else {
            shaderId = "water"
            existingShader = shaders[0]
        }
        if (existingShader != null) return existingShader
        val acquired = renderer.getShaderFactory().acquire(renderer, "landscape/share/water/shaders/$shaderId.glsl", currentConfig.getMacros().toSet())
        if (surfaceType == SurfaceType.ICE) shaders[1] = acquired else shaders[0] = acquired
        return acquired
    }

    /**
     * Rain ripples use a 256 grid and touch ripples a 512 grid, both on the shared fbo. In NEAR
     * configs the touch radius is 0.25/camY, so a camY of 2 gives 0.125; otherwise it blends
     * between 0.15 and 0.7 as camY grows, then is divided by camY.
     */
    private fun initRipples() {
        rippleRipples.init(renderer, fbo, 256, false, RippleSimulation.RippleType.RAIN)
        rippleRipples.setDamping(0.96f)
        rippleRipples.setRadius(0.8f)
        touchRipples.init(renderer, fbo, 512,true, RippleSimulation.RippleType.TOUCH)
        touchRipples.setDamping(0.99f)
        touchRipples.setStrength(0.5f)
        touchRipples.setRadius(0.1f)
        if (currentConfig.getType() === WaterConfig.Type.NEAR) {
            touchRipples.setRadius(0.25f / currentConfig.getCamY())
        } else {
            val velocity = Interpolation.linearStep(currentConfig.getCamY(), 1.33333f, 20f).pow(0.5f).let {
               Interpolation.mix(0.15f, .7f, it)
            }
            touchRipples.setRadius(velocity / currentConfig.getCamY())
        }
        // Uses the radius set just above, so it must come after the radius branch.
        touchRipples.setScale(touchRipples.computeScale(this))
        ripplesInitialized = true
    }

    fun loadGeoWavesAnimationData(path: String) {
        Log2.log("WaterLayer.loadGeoWavesAnimationData($path)")
        // After the view is disposed the call does nothing.
        if (landscapeView.isDisposed) return
        geoWaveData.load(landscapeView.getRenderer(), path)
    }

    fun textureTask(type: TextureSlot): DisplayNode? = textures[type.getIndex()]

    fun getSurfaceType(): SurfaceType {
        return surfaceType
    }

    /**
     * A slot is skipped while its task runs or after it succeeded; a failed or unstarted task is
     * replaced. RIPPLE goes through the renderer's texture manager; other slots use
     * AppdataTextureTask with a duration of 604,800,000 ms (seven days), and on success, if the
     * layer is not disposed, re-run updateUniforms.
     */
    fun loadTexture(type: TextureSlot, path: String, threshold: Int = 42) {
        val task = textures[type.getIndex()]
        if (task != null && (task.isRunning || task.isSuccess)) return
        Log2.log("WaterLayer.loadTexture($type, $path)")
        if (type == TextureSlot.RIPPLE) {
            val textureManager = landscapeView.getRenderer().textureManager()
            textures[type.getIndex()] = textureManager.loadTextureFrom(landscapeView.getRenderer(), path, threshold)
        } else {
            val localTexture = AppdataTextureTask(renderer, path, 7 * 24 * 3600 * 1000L)
            localTexture.type = threshold
            textures[type.getIndex()] = localTexture
            localTexture.onFinishSignal.addOnce {
                if (localTexture.isSuccess && !isDisposed) updateUniforms()
            }
            localTexture.start()
        }
    }


    /**
     * The visibility is capped at 3700. The density is the larger of the value for 7000 and the
     * value for the capped visibility, times 2 for OCEAN or 5 otherwise. The w curve gives 1 at
     * 3700 and (37/3700)^0.1 ≈ 0.63 at 37.
     */
    fun updateFogDistance(density: Float) {
        val d = min(density, 3700f)
        val a2 = WaveScale.computeDensity(7000f)
        val a = WaveScale.computeDensity(d)

        val mul = if(currentConfig.getType() === WaterConfig.Type.OCEAN) 2f else 5f

        fogParams.setAt(3, max(a2, a) * mul)
        fogParams2[3] = (d / 3700f).pow(0.1f)
    }


    fun setFogColor(color: Int) {
        this.fogParams.setColor(Color2(color))
    }

    /**
     * Runs after the property initializers above it, so setSize can use width, height and hitRect;
     * isInteractive lets doMotion receive pointer events.
     */
    init {
        name = "waterLayer"
        setSize(200f, 200f)
        isInteractive = true
    }

    fun setCustomTexture(customTexture: MpTexture?) {
        this.customTexture = customTexture
    }

    /**
     * Before init, only the flag is stored and doInit's updateMacros picks it up; afterwards the
     * macro rebuild is posted to the renderer, where the GL context is available.
     */
    fun setBeach(beach: Boolean) {
        this.beach = beach
        if (initialized) {
            renderer.post { updateMacros() }
        }
    }

    fun setDeepWater(deepWater: Boolean) {
        this.deepWater = deepWater
        if (initialized) {
            renderer.post { updateMacros() }
        }
    }

    fun setFoamShadow(foamShadow: Boolean) {
        this.foamShadow = foamShadow
        if (initialized) {
            renderer.post { updateMacros() }
        }
    }

    fun setFoamGlobal(foamGlobal: Boolean) {
        this.foamGlobal = foamGlobal
        if(initialized) {
            renderer.post {
                updateMacros()
            }
        }
    }

    fun setWinterIce(winterIce: Boolean) {
        this.winterIce = winterIce
        if (initialized) {
            renderer.post { updateMacros() }
        }
    }

    fun getWinterIce(): Boolean = winterIce

    fun setInteractiveWaves(interactiveWaves: Boolean) {
        this.interactiveWaves = interactiveWaves
        if (initialized) {
            renderer.post {
                // Ripples are built lazily the first time interactive waves are turned on after
                // init, before the macros that use them.
                if (this.interactiveWaves && !ripplesInitialized) initRipples()
                updateMacros()
            }
        }
    }

    fun setFoamLocal(foamLocal: Boolean) {
        this.foamLocal = foamLocal
        if (initialized) {
            renderer.post {
                updateMacros()
            }
        }
    }

    fun setSubsurface(subsurface: Boolean) {
        this.subsurface = subsurface
        if (initialized) {
           renderer.post {
                updateMacros()
            }
        }
    }

    fun setSnow(snow: Boolean) {
        this.snow = snow
        if (initialized) {
            renderer.post {
                updateMacros()
            }
        }
    }

    fun refresh() {
        updateUniforms()
    }

    fun setListener(listener: WaterEffect?) {
        this.listener = listener
        // Playback is reported only while the layer is on a stage.
        listener?.setPlaying(isAnimatingLiquid() && stage != null)
    }

    fun setMaskTexture(maskTexture: MpTexture?) {
        this.maskTexture = maskTexture
    }

    /**
     * FIXED keeps the config direction. Otherwise (0, -1) is rotated by drift, shifted 0.5 toward
     * the side its x points to, and normalized: a drift of 0 gives (0.5, -1), about (0.447,
     * -0.894). SEMICIRCLE then removes any part that points against the config direction.
     */
    fun updateFlowDirection(drift: Float) {
        if (currentConfig.getFlowDirectionType() === WaterConfig.FlowDirectionType.FIXED) return
        flowDirection = Vector2(0f, -1f).rotated(drift)
        flowDirection = flowDirection.plus(Vector2(if (flowDirection.getX() < 0) -0.5f else 0.5f, 0f))
        flowDirection.normalize()
        if (currentConfig.getFlowDirectionType() === WaterConfig.FlowDirectionType.SEMICIRCLE) {
            val dot = currentConfig.getFlowDirection().dot(flowDirection)
            if (dot < 0) {
                flowDirection = flowDirection.minus(currentConfig.getFlowDirection().times(dot))
                flowDirection.normalize()
            }
        }
    }

    fun getTouchRipples() = touchRipples

    fun applyWind(wind: Float) {
        windStrength = speedFactor(wind) * 0.97f + 0.03f
        val sign = sign(wind)
        when (surfaceType) {
            SurfaceType.ICE -> {
                // Ice speed grows with the square of the wind and keeps its sign.
                val windSpeed = 0.6125f * wind * wind * 0.03f / 5f
                currentConfig.setWindSpeed(windSpeed * sign * manifestConfig.getWindSpeed())
                waveFrequency.setX(currentConfig.getWaveFrequency())
                waveFrequency.setY(currentConfig.getWaveFrequency())
                params4[2] = waveFrequency.getX()
                params4[3] = waveFrequency.getY()
                params2[2] = currentConfig.getWaveHeight()
                params3[0] = currentConfig.getLengthyReflections()
                params2[1] = currentConfig.getFresnelF0()
                params2[3] = currentConfig.getOpacity()
                params3[1] = currentConfig.getSmoothReflections()
            }
            SurfaceType.LIQUID -> {
                val _mph = wind
                // Grows with the square of the wind: a wind of 8 gives 0.6125 × 64 / 80 = 0.49.
                val wf = 0.6125f * wind * wind * 1.0f/80f

                var lvl = Interpolation.smoothStep(Math.min(_mph / 8f, 1f))

                // Maps the smoothed wind level from [0, 1] to [0.5, 1].
                lvl *= 0.5f
                lvl += 0.5f

                val type = currentConfig.getType()
                // OCEAN uses a quarter of the config frequency on x and half on y; other types use
                // half on both.
                if (type === WaterConfig.Type.OCEAN) {
                    waveFrequency.setX( currentConfig.getWaveFrequency() * 0.25f)
                    waveFrequency.setY(currentConfig.getWaveFrequency() * 0.5f)
                } else {
                    waveFrequency.setX( currentConfig.getWaveFrequency() * 0.5f)
                    waveFrequency.setY(currentConfig.getWaveFrequency() * 0.5f)
                }

                params4[2] = waveFrequency.getX()
                params4[3] = waveFrequency.getY()

                val freq = (waveFrequency.getX() + waveFrequency.getY()) * 0.5f
                currentConfig.setWindSpeed(manifestConfig.getWindSpeed() * (wf * sign) * freq * 1.5f)

                currentConfig.setLfWindSpeed(wf * sign * currentConfig.getLfWaveFrequency() * manifestConfig.getWindSpeed() * manifestConfig.getLfWindSpeed() )

                // For OCEAN, low-frequency height starts only above a windStrength of 0.15 and is
                // 0 at or below it; other types use the square root of windStrength.
                val mulLfh = if(currentConfig.getType() === WaterConfig.Type.OCEAN) ((windStrength - 0.15f).coerceAtLeast(0f)).pow(0.6f) else windStrength.pow(0.5f)

                params3[2] = currentConfig.getLfWaveHeight() * mulLfh * (0.2f + 0.8f * lvl)
                params4[0] = currentConfig.getLfWaveChoppy() * Math.sqrt(windStrength.toDouble()).toFloat()
                params3[3] = currentConfig.getLfWaveFrequency() / (0.4f + 0.6f * lvl)

                // The max keeps at least 0.75 of the high-frequency height however strong the
                // low-frequency waves get.
                val mulh = (1.5f * Interpolation.smoothStep(Math.sqrt(windStrength.toDouble()).toFloat())) * Math.max(1f - mulLfh, 0.75f)

                params2[2] =  currentConfig.getWaveHeight() * mulh

                params3[0] = currentConfig.getLengthyReflections() - windStrength * 0.15f
                currentConfig.setWaterSpeed(manifestConfig.getWaterSpeed() * (1.0f + windStrength * 0.2f))
                params3[1] = currentConfig.getSmoothReflections() * (1f + currentConfig.getSmoothReflectionsMax() * windStrength.pow(0.333f))
                // Opacity and Fresnel are capped at 1, then scaled by the fade factor with a floor
                // of 0.2, so calm, clear water keeps at least a fifth of both.
                params2[3] = Math.min(currentConfig.getOpacity() * (windStrength * 0.3f + 0.9f), 1f)
                params2[1] = Math.min(currentConfig.getFresnelF0() + windStrength * 0.1f, 1f)

                fadeFactor = computeFadeFactor()
                params2[1] *= Math.max(fadeFactor, 0.2f)
                params2[3] *= Math.max(fadeFactor, 0.2f)
                // Without active foam params5 keeps its last values; doRender uploads it under the
                // same condition.
                if (hasActiveFoam()) {
                    params5[0] = Interpolation.mix(0.95f, 0.2f, windStrength.toDouble().pow(0.5).toFloat())
                    params5[1] = Interpolation.mix(0.1f, 0.05f, windStrength)
                    params5[2] = Interpolation.mix(0.3f, 0.99f, windStrength)
                    params5[3] = 0.75f * windStrength.pow(1.2f)
                }
            }
            else -> {}
        }
        // Written for every surface type, including UNKNOWN.
        params[2] = windStrength
    }

    fun setSize(value: Float, height: Float) {
        // A call with an unchanged size is a no-op; otherwise the existing hit rectangle is
        // resized in place or a new one is created.
        if (width == value && this.height == height) return
        width = value
        this.height = height
        val bounds = this.hitRect
        if (bounds == null) {
            hitRect = Rectangle(0f, 0f, value, height)
        } else {
            bounds.width = value
            bounds.height = height
        }
    }

    /**
     * Texture tasks are disposed first, GL resources only if the context exists, then the
     * listener.
     */
    override fun doDispose() {
        for (task in textures) {
            if (task != null) task.dispose()
        }
        if (isGlInitialized) {
            disposeGl()
        }
        listener?.dispose()
        super.doDispose()
    }

    override fun doInit() {
        GL.checkError("WaterLayer.doInit() 1")
        // A repeated init first releases the GL resources of the previous one.
        if(initialized) {
            disposeGl()
        }
        val m = maskTexture
        // The projection uses the mask height times its scale when a mask is set, otherwise the
        // land height.
        this.manifestConfig.computeProjection(if(m != null) m.height * m.scale else landscapeView.landHeight.toFloat())
        // Must precede the params arrays, which read currentConfig that this call sets.
        selectSurface()

        GL.checkError("WaterLayer.doInit() 2")

        params = floatArrayOf(currentConfig.getCamY(), currentConfig.getAngleX(), 0f, currentConfig.getBiasY())
        params2 = floatArrayOf(currentConfig.getDirZ(), currentConfig.getFresnelF0(), currentConfig.getWaveHeight(), currentConfig.getOpacity())
        params3 = floatArrayOf(currentConfig.getLengthyReflections(), currentConfig.getSmoothReflections(), 0f, currentConfig.getLfWaveFrequency())
        // applyWind below overwrites params4[2] and [3] with the real wave frequencies.
        params4 = floatArrayOf(currentConfig.getLfWaveChoppy(), currentConfig.getReflectionPercent(), waveFrequency.getX(), waveFrequency.getY() )
        params5 = floatArrayOf(0f, 0f, 0f, 0f)

        rot = Vector4.fromRotation(currentConfig.getAngleX())

        val w = landscapeView.landWidth.toFloat()
        val h = landscapeView.landHeight.toFloat()
        resolution.setX(renderer.width.toFloat())
        resolution.setY(renderer.height.toFloat())
        resolution.setZ(w / h)
        resolution.setW(h / w)
        // Must exist before updateFogDistance, which writes its w component.
        fogParams2 = floatArrayOf(currentConfig.getUnitsToMeters(), 0f, 0f, 1f)

        scrollOffset = Vector4(0f, 0f, 0f, 0f)
        waveOffset = Vector2(0f, 0f)
        if (currentConfig.getFlowDirectionType() === WaterConfig.FlowDirectionType.FIXED) {
            flowDirection = currentConfig.getFlowDirection()
        }
        // Starts with a wind of 1 until updateUniforms applies the real wind.
        applyWind(1f)
        // 50000 is capped to 3700, so the w fog curve starts at 1.
        updateFogDistance(50000f)

        // Two 1x1 four-channel textures are built from these byte arrays and serve as fallbacks
        // for missing textures.
        val localBytes = byteArrayOf(127, 127, -1, -1)
        rippleDummy = MpTexture(renderer.textureManager(), 1, 1, 4, localBytes, 1)

        val localBytes2 = byteArrayOf(0, 0, 0, 0)
        transparentDummy = MpTexture(renderer.textureManager(), 1, 1, 4, localBytes2, 1)
        GL.checkError("WaterLayer.doInit() 3")
        // Allocated before geoWaveData and the ripple simulations, which render into it.
        fbo = FrameBuffer(renderer, 256, 256)
        fbo.allocate()
        geoWaveData.init(renderer, fbo)

        GL.checkError("WaterLayer.doInit() 4")
        // The ripple simulations are set up here when interactive waves are on at init, or later
        // when the option is turned on. disposeGl releases them whenever they were set up.
        if(interactiveWaves) {
            initRipples()
        }
        GL.checkError("WaterLayer.doInit() 5")
        // Creates the shader for the already selected surface; updateUniforms calls updateMacros
        // only when the surface changes.
        updateMacros()
        updateUniforms()

        GL.checkError("WaterLayer.doInit()")
        // Frame time restarts at 0 after every init.
        startTime = Clock.now()
        lastTime = 0f

        initialized = true
    }


    /**
     * The pointer is converted to local coordinates and divided by the land size, so x 300 on a
     * land 600 wide becomes 0.5. A press ends any previous touch and starts a new id, a move
     * continues the current one, and anything else ends it.
     */
    override fun doMotion(e: PixiEvent) {
        touchPosition.set(e.x, e.y)
        e.propagationStopped = true

        val local = globalToLocal(touchPosition, touchPosition)
        local.x /= landscapeView.landWidth.toFloat()
        local.y /= landscapeView.landHeight.toFloat()
        if (e.isDown()) {
            if (touchId != -1) touchRipples.endTouch(touchId)
            touchId = touchRipples.nextTouchId()
            touchRipples.touch(this, local, touchId)
        } else if (e.isMove()) {
            touchRipples.touch(this, local, touchId)
        } else touchRipples.endTouch(touchId)
    }

    /**
     * While paused the delta is 0, so offsets and ripples freeze, but lastTime still follows the
     * clock, so resuming does not jump.
     */
    override fun doRender(transform: FloatArray) {
        val isPlay = (landscapeView.landscape.isPlay() || timeOverride != 0L)
        val currentTimeMs: Long = if (timeOverride == 0L) Clock.now() else timeOverride
        val currentTimeSeconds = ( currentTimeMs - startTime ) / 1000.0f
        val deltaTime: Float = if(isPlay) currentTimeSeconds - lastTime else 0f
        lastTime = currentTimeSeconds
        elapsedTime += deltaTime

        // For a 200x200 layer on a 1000x500 renderer: x = 200 / 1000 = 0.2, y = 1000 × 200 / (500
        // × 200) = 2.
        uvRatio.data()[0] = (width / renderer.width)
        uvRatio.data()[1] = (renderer.width * height / (renderer.height * width))

        waveOffset.setX(waveOffset.getX() + currentConfig.getWaterSpeedLf() * deltaTime)
        waveOffset.setY(waveOffset.getY() + currentConfig.getWaterSpeed() * deltaTime)

        // Keeps only the fractional part: 1.3 becomes 0.3, and -0.2 becomes 0.8.
        waveOffset.setX(waveOffset.getX() - floor(waveOffset.getX()))
        waveOffset.setY(waveOffset.getY() - floor(waveOffset.getY()))

        // In FIXED flow a constant drift of 0.1 / unitsToMeters keeps the water moving even
        // without wind.
        val drift = if(currentConfig.getFlowDirectionType() === WaterConfig.FlowDirectionType.FIXED) 0.1f/currentConfig.getUnitsToMeters() else 0f
        val mult1 = (currentConfig.getWindSpeed() + drift) * deltaTime
        val mult2 = (currentConfig.getLfWindSpeed() + drift) * deltaTime

        val v1 = flowDirection.times(mult1)
        val v2 = flowDirection.times(mult2)

        val moved = v1 to v2

        scrollOffset = scrollOffset.plus(Vector4(moved.first, moved.second))
        // Kotlin's % keeps the sign, so -30 % 27 is -3, and the values stay within (-27, 27) and
        // (-1, 1).
        scrollOffset.setX(scrollOffset.getX() % 27f)
        scrollOffset.setY(scrollOffset.getY() % 27f)
        scrollOffset.setZ(scrollOffset.getZ() % 1f)
        scrollOffset.setW(scrollOffset.getW() % 1f)
        // scale and the translation are taken from the transform's x scale and translation; the
        // max keeps the divisor positive when 2 / scale - 2 is 0 or below, for example at scale 1.
        val scale = 1.0f / (width * 0.5f * transform[0])
        val tx = ((transform[12].unaryMinus() - 1.0f) / max(2.0f / scale - 2.0f, 1.0E-8f) * 2.0f - 1.0f) * (1.0f - scale) * 0.5f
        val ty = 0.5f * transform[13] + 0.5f - uvRatio.data()[1] / scale

        GL.disable(GL.blend())
        GL.disable(GL.depthTest())
        if (interactiveWaves && ripplesInitialized) {
            rippleRipples.update(deltaTime, elapsedTime, isPlay)
            touchRipples.update(deltaTime, elapsedTime, isPlay)
        }
        // A copy is used so that zeroing the low-frequency height while geo waves are not loaded
        // leaves params3 as applyWind set it.
        val geowp = params3.copyOf(params3.size)
        if (!geoWaveData.isLoaded()) {
            geowp[2] = 0f
        }
        geoWaveData.render(geowp, waveOffset.getX(), scrollOffset)

        GL.enable(GL.depthTest())
        val shader = checkNotNull(shader)
        shader.bind()
        shader.setVec4Uniform("resolution", resolution.data(), 1)
        shader.setVec4Uniform("touch", floatArrayOf(tx, -scale * ty, scale, touchRipples.touchParams().getZ()), 1)
        shader.setVec2Uniform("uv_ratio", uvRatio.data(), 1)
        shader.setVec4Uniform("params", params, 1)
        shader.setVec4Uniform("params2", params2, 1)
        shader.setVec4Uniform("params3", geowp, 1)
        shader.setVec4Uniform("params4", params4, 1)
        if (hasActiveFoam()) {
            shader.setVec4Uniform("params5", params5, 1)
        }
        if (currentConfig.getAllowInteractive() && interactiveWaves && surfaceType == SurfaceType.LIQUID) {
            shader.setVec4Uniform("params6", floatArrayOf(rippleRipples.level(), touchRipples.level(), 0f, 0f), 1)
        }
        // Combines this object's alpha, the world alpha and, if present, the composite colour
        // transform's alpha.
        waterColor.setW(alpha * worldAlpha)
        if(compositeColorTransform != null) waterColor.setW(waterColor.getW() * checkNotNull(compositeColorTransform)[3])
        shader.setVec4Uniform("color", waterColor.data(), 1)
        if(shader.getMacros().contains("USE_REAL_REFLECTION")) shader.setVec4Uniform("daytime_color", daytimeColor.data(), 1)
        shader.setMat2Uniform("rotation", rot.data(), 1)
        shader.setVec4Uniform("offset", scrollOffset.data(), 1)
        shader.setVec4Uniform("fog_params", fogParams.data(), 1)
        shader.setVec4Uniform("fog_params2", fogParams2, 1)
        shader.setVec4Uniform("sun_params", sunParams, 1)
        shader.setVec4Uniform("sun_color", sunColor.data(), 1)
        shader.setVec4Uniform("ambient", ambientColor.data(), 1)
        if (surfaceType == SurfaceType.LIQUID) {
            shader.setVec2Uniform("time", waveOffset.data(), 1)
        }
        // Units 0 to 2 hold the reflection, mask and ripple textures; liquid adds geo waves, foam,
        // both ripple heights and the custom texture on units 3 to 7, and ice puts its ice and
        // noise textures on units 3 and 4.
        if (reflection.isReady()) {
            reflection.renderTexture.bind(0)
        }
        maskTexture?.bind(1)
        val rippleTask = textures[TextureSlot.RIPPLE.getIndex()]
        val rippleTexture = if (rippleTask != null && rippleTask.isFinished) rippleTask.container as MpTexture else rippleDummy
        rippleTexture.bind(2)
        if (surfaceType == SurfaceType.LIQUID) {
            geoWaveData.texture().bind(3)
            (getLoadedTexture(TextureSlot.FOAM.getIndex()) ?: transparentDummy).bind(4)
            if (interactiveWaves && ripplesInitialized) {
                rippleRipples.heightTexture().bind(5)
                touchRipples.heightTexture().bind(6)
            }
            customTexture?.bind(7)
        } else {
            (getLoadedTexture(TextureSlot.ICE.getIndex()) ?: transparentDummy).bind(3)
            (getLoadedTexture(TextureSlot.NOISE.getIndex()) ?: transparentDummy).bind(4)
        }
        // The screen rectangle spans 0..1 horizontally and 0..ratio vertically; the mask
        // rectangle, or the full unit square, is mapped into it with y flipped and shifted by tx
        // and ty.
        val ratio = uvRatio.data()[1] / scale
        val screenRect = Vector4(0f, 0f, 1f, ratio)
        val uvRect = checkNotNull(landscapeView.viewInfo.water).getMaskRect() ?: Rectangle(0f, 0f, 1f, 1f)
        val left = screenRect.getAt(0) + (screenRect.getAt(2) - screenRect.getAt(0)) * uvRect.x - tx
        val top = screenRect.getAt(1) + (screenRect.getAt(3) - screenRect.getAt(1)) * (1f - uvRect.y) + ty
        val right = screenRect.getAt(0) + (screenRect.getAt(2) - screenRect.getAt(0)) * uvRect.right - tx
        val bottom = screenRect.getAt(1) + (screenRect.getAt(3) - screenRect.getAt(1)) * (1f - uvRect.bottom) + ty
        val clientZoneRect = Vector4(left, top, right, bottom)

        // Scaled around the centre, then mapped to clip space: with scale 1, a value of 0.75 stays
        // 0.75 and becomes 0.5.
        clientZoneRect.setFrom(clientZoneRect.toVector().minus(0.5f).times(scale).plus(0.5f))
        val uvZoneRect = clientZoneRect.times(2f).minus(1f)
        GL.enable(GL.blend())
        // Blending with one and one-minus-source-alpha expects colour already multiplied by alpha.
        GL.blendFunc(GL.one(), GL.oneMinusSrcAlpha())
        meshDrawer.drawQuad(Rectangle(uvZoneRect.getAt(0), uvZoneRect.getAt(1), uvZoneRect.getAt(2) - uvZoneRect.getAt(0), uvZoneRect.getAt(3) - uvZoneRect.getAt(1)),
                Rectangle(clientZoneRect.getAt(0), clientZoneRect.getAt(1), clientZoneRect.getAt(2) - clientZoneRect.getAt(0), clientZoneRect.getAt(3) - clientZoneRect.getAt(1)))
    }

    /**
     * Subscriptions made here are undone in doStageRemoved; both require a stage and throw without
     * one.
     */
    override fun doStageAdded() {
        landscapeHost.eventDispatcher.add(skyListener)
        landscapeView.landscape.playChangedSignal.add(landscapeListener)
        val stage = checkNotNull(stage)
        stage.renderer.onResize.add(horizonListener)
        listener?.setPlaying(isAnimatingLiquid())
        updateUniforms()
    }

    override fun doStageRemoved() {
        val stage = checkNotNull(stage)
        stage.renderer.onResize.remove(horizonListener)
        listener?.setPlaying(false)
        landscapeHost.eventDispatcher.remove(skyListener)
        landscapeView.landscape.playChangedSignal.remove(landscapeListener)
    }
}
