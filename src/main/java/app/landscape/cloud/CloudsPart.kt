/*
 * Shows weather clouds as one sky layer that owns a CloudField. The current and next cloud modes
 * set the field's top and bottom layers, the renderer ticker moves the field on every tick, and
 * sky colours tint it. Weather deltas run updateClouds, which sets densities, shifts and the
 * transition alpha and applies them. doValidate then sizes the field to the layer, sets its speed
 * and refreshes light and play state. The controller exists only while the layer is on stage.
 */
package app.landscape.cloud

import skyview.Sky
import skyview.SkyLayer
import rs.lib.mp.color.ColorTransform
import rs.lib.mp.color.ColorUtil as ColorUtils
import rs.lib.mp.color.ColorAlpha as ColorValue
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.TextureAtlas
import sky.SkyModelDelta
import app.bridge.BuildFlags

class CloudsPart(sky: Sky, atlas: TextureAtlas) : SkyLayer(sky) {
    private var controller: CumulusController? = null
    private var cloudCount = 5
    private var textureName = "cloud"
    private val cloudField: CloudField = CloudField(atlas, textureName, cloudCount)
    private var speedFactor = 1f
    private val tint = ColorValue()
    /**
     * Built on first use; any other mode besides clear and overcast makes getTemplate throw.
     */
    private val templates: kotlin.Lazy<HashMap<String, CloudTemplate>> = lazy {
        val m = HashMap<String, CloudTemplate>()
        m.put("fair", CloudTemplate(10f, 0.075f))
        m.put("partlyCloudy", CloudTemplate(10f, 0.75f))
        m.put("mostlyCloudy", CloudTemplate(52f, 1.5f))
        m
    }
    /**
     * Each renderer tick passes the ticker's delta to the field, which moves every live cloud.
     */
    private val listener: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(event: Event?) {
            onTick(event as Event)
        }

        private fun onTick(e: Event) {
            val delta = landscape.renderer.ticker.delta
            getCloudField().tick(delta)
        }
    }

    init {
        // Scale 4000 over depth: a cloud at pseudoZ 1000 draws at scale 4, at 8000 at 0.5.
        this.cloudField.setPseudoZScale(1f, 4000f)
        this.cloudField.setZRange(CloudZRange.create())
        this.addChild(this.cloudField)
        val ticker = landscape.renderer.ticker
        // Registered here and removed in doDispose.
        ticker.onTick.add(this.listener)
    }

    private fun getTemplate(cloudsMode: String): CloudTemplate {
        val result = this.getTemplates()[cloudsMode]
        if (result == null) {
            throw RuntimeException("clouds template not found, cloudsMode=\"$cloudsMode\"")
        }
        return result
    }

    private fun getTemplates(): HashMap<String, CloudTemplate> {
        return this.templates.value
    }

    /**
     * Null, clear and overcast give zero shift and density, so countClouds yields no clouds for
     * that layer; any other mode takes both from its template. The current mode drives the top
     * layer, the next mode the bottom.
     */
    private fun updateClouds() {
        var topShift = 0f
        var topDensity = 0f

        val sky = landscape.getWeather().sky
        val clouds = sky.clouds.value
        val cloudsNext = sky.cloudsNext.value
        if (clouds != null && clouds != "clear" && clouds != "overcast") {
            val template = this.getTemplate(clouds)
            topShift = template.shift
            topDensity = template.density
        }
        this.cloudField.setTopShift(topShift)
        this.cloudField.setDensity(topDensity)

        var bottomShift = 0f
        var bottomDensity = 0f
        if (cloudsNext != null && cloudsNext != "clear" && cloudsNext != "overcast") {
            val template = this.getTemplate(cloudsNext)
            bottomShift = template.shift
            bottomDensity = template.density
        }
        this.cloudField.setBottomShift(bottomShift)
        this.cloudField.setBottomDensity(bottomDensity)
        // The sky's transition phase fades the surplus clouds only while the modes differ; equal
        // modes give equal counts, so nothing fades.
        val alphaFactor = if (clouds != cloudsNext) {
            sky.getCloudsTransitionPhase()
        } else {
            0f
        }
        this.cloudField.setAlphaFactor(alphaFactor)
        this.cloudField.apply()
        // Overall alpha runs from 0.2 at whiteAlphaValue 0 to 1 at whiteAlphaValue 1.
        this.cloudField.setAlpha(0.2f + getSkyModel().whiteAlphaValue * 0.8f)
    }

    /**
     * Controller visibility follows play state; before the stage add there is no controller.
     */
    private fun updatePlay() {
        val ok = this.isContentPlay()
        this.cloudField.setContentPlay(ok)
        val controller = this.controller
        if (controller == null) return
        controller.setVisible(ok)
    }

    /**
     * Samples the sky gradient at half the layer height; zero alpha gives colour 0, otherwise the
     * colour with that alpha. applyTint writes into the field's shared transform, and
     * invalidateColorTransform lets the field's next validation recolour each cloud.
     */
    private fun updateLight() {
        val tint = landscape.skyColors.getColor()
        val cloudsY = this.getHeight() / 2
        var color = getSkyModel().gradientCache2.getAlphaColorForHeight(cloudsY, this.tint)
        val alpha = color.alpha
        val fcolor = if (alpha == 0f) {
            0
        } else {
            ColorUtils.withAlpha(color.color, alpha)
        }
        ColorTransform.applyTint(this.cloudField.getColorTransform(), tint, fcolor)
        this.cloudField.invalidateColorTransform()
    }

    override fun doContentPlay(v: Boolean) {
        this.updatePlay()
    }

    override fun doDispose() {
        landscape.renderer.ticker.onTick.remove(this.listener)
        super.doDispose()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        this.controller = CumulusController(this)
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        val controller = this.controller
        if (controller == null) return
        controller.dispose()
    }

    override fun doValidate() {
        this.cloudField.setX(this.getX())
        this.cloudField.setY(0f)
        this.cloudField.setSize(this.getWidth(), this.getHeight())
        // timeScale times 2 times speedFactor over speedUnit, recomputed at each validation.
        val scaledSpeed = (BuildFlags.timeScale * 2f * this.speedFactor) / BuildFlags.speedUnit
        this.cloudField.setSpeed(scaledSpeed)
        this.updateLight()
        this.updatePlay()
    }

    /**
     * Any weather delta or a full change re-reads the clouds. A full or weather change
     * invalidates; a light-only change invalidates only while the field is visible.
     */
    override fun onDelta(e: DeltaEvent) {
        val delta = e.value as SkyModelDelta
        val weatherDelta = delta.landscapeDelta
        if (weatherDelta != null || delta.allChanged) {
            this.updateClouds()
        }
        if (delta.allChanged) {
            this.invalidate()
        } else if (weatherDelta != null) {
            if (weatherDelta.allChanged || weatherDelta.weatherChanged) {
                this.invalidate()
            } else {
                if (!weatherDelta.lightChanged) return
                if (!this.cloudField.isVisible()) return
                this.invalidate()
            }
        }
    }

    override fun isContentVisible(): Boolean {
        return super.isContentVisible()
    }

    fun getController(): CumulusController? {
        return this.controller
    }

    fun getCloudField(): CloudField {
        return this.cloudField
    }

    /**
     * Re-reads the cloud modes when shown again; setting the same visibility does nothing.
     */
    override fun setContentVisible(visible: Boolean) {
        if (this.isContentVisible() == visible) {
            return
        }
        super.setContentVisible(visible)
        if (visible) {
            this.updateClouds()
        }
    }
}
