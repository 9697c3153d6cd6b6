/*
 * Sky layer that places, scales and tints the moon actor from the sky model. onDelta invalidates
 * the layer when the model changed or new gradient points arrived, and doValidate then runs
 * updateMoon. updateMoon hides the moon when it is overcast or when computeAlpha, taken from the
 * sky brightness at the moon's height, reaches zero. Otherwise it sets position, scale, phase
 * frame and rotation, then a tint read from the gradient cache. The moon actor is built lazily,
 * the first time content becomes visible and it is added as a child.
 */
package sky.sun

import rs.lib.mp.color.ColorUtil as ColorMath
import rs.lib.mp.color.ColorTransform
import rs.lib.mp.color.ColorAlpha as RgbaColor
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.pixi.MutablePoint
import rs.lib.mp.pixi.TextureAtlas
import sky.SkyModelDelta
import skyview.ClassicSky
import skyview.SkyLayer
import yo.lib.mp.model.location.LocationInfo
import kotlin.math.abs

class MoonBox(sky: ClassicSky) : SkyLayer(sky) {
    val moon: MoonActor
        get() = moonLazy.value
    /**
     * The atlas is fetched only on first access of moon, not when the layer is constructed.
     */
    private val moonLazy = lazy {
        val atlas: TextureAtlas = (this.sky as ClassicSky).getAtlas()
        MoonActor(atlas)
    }
    private var moonAlpha = 0f
    private val tintColor = RgbaColor()
    private val tmpPoint = MutablePoint()

    init {
        name = "moonBox"
    }

    // the brighter the sky around the moon, the less visible the moon is
    private fun computeAlpha(): Float {
        val skyModel = getSkyModel()
        val moonY: Float = skyModel.getMoonPosition(tmpPoint).y
        val resultColor = skyModel.getAlphaColor(moonY)
        val brightness = ColorMath.brightness(resultColor)
        // Alpha falls linearly from 1 at brightness 0.05 to 0 at 0.6, e.g. brightness 0.325 gives
        // 1 - 0.275 / 0.55 = 0.5.
        if (brightness < 0.05f) {
            return 1f
        }
        return if (brightness >= 0.6f) {
            0f
        } else 1 - (brightness - 0.05f) / 0.55f
    }

    private fun updateMoon() {
        val skyModel = getSkyModel()
        // When overcast the method returns before computing alpha, so moonAlpha keeps its previous
        // value.
        val hide = skyModel.isOvercast
        if (hide) {
            moon.setVisible(!hide)
            return
        }
        moonAlpha = computeAlpha()
        val visible = moonAlpha > 0
        moon.setVisible(visible)
        if (!visible) {
            return
        }
        skyModel.getMoonPosition(tmpPoint)
        moon.setX(tmpPoint.x)
        moon.setY(tmpPoint.y)
        val moonSize: Float = skyModel.moonSize
        // moonSize is divided by 64, e.g. 32 gives scale 0.5; a change under 0.005 is ignored so
        // the scale is not reset on tiny changes.
        val moonScale: Float = moonSize / 64f
        if (abs(moon.getScaleX() - moonScale) > 0.005) {
            moon.setScaleX(moonScale)
            moon.setScaleY(moonScale)
        }
        moon.setColor(skyModel.moonColor)
        val moonPhase = getLandscapeContext().getAstro().sunMoonState.moonPhase
        moon.updateShadowFrame(moonPhase.toFloat())
        val position: LocationInfo = checkNotNull(skyModel.momentModel.location.getInfo())
        // In the southern hemisphere the whole actor is turned by pi radians; the shadow angle is
        // -moonAngle - 90 degrees, e.g. moonAngle 30 gives -120 degrees, about -2.094 radians.
        val isSouth = position.earthPosition.latitude < 0.0
        val rotation = (-getLandscapeContext().getAstro().sunMoonState.moonAngle - 90).toFloat()
        moon.setRotation(if (isSouth) Math.PI.toFloat() else 0f)
        moon.setShadowRotation((rotation * Math.PI / 180.0).toFloat())
        // The tint comes from the gradient colour at the moon's current y; zero gradient alpha
        // means no tint colour.
        val moonColor = skyModel.gradientCache2.getAlphaColorForHeight(moon.getY(), tintColor)
        val tint = moonColor.alpha
        val tintColorValue = if (tint > 0) {
            ColorMath.withAlpha(moonColor.color, tint)
        } else {
            0
        }
        val stage = checkNotNull(getStage())
        val colorTransform = stage.getTempColorTransform()
        // The body alone gets this transform, which mixes white with the gradient tint using
        // moonAlpha as the last factor.
        ColorTransform.applyTint(colorTransform, 0xFFFFFF, tintColorValue, moonAlpha)
        moon.getBodySprite().setColorTransform(colorTransform)
    }

    /**
     * Only a change to visible acts; reading moon here creates the actor on first use.
     */
    protected override fun doContentVisible(value: Boolean) {
        if (!value) {
            return
        }
        addChild(moon)
        invalidate()
    }

    protected override fun doValidate() {
        updateMoon()
    }

    /**
     * The event value is cast straight to SkyModelDelta, so any other payload throws
     * ClassCastException.
     */
    protected override fun onDelta(e: DeltaEvent) {
        val delta: SkyModelDelta = e.value as SkyModelDelta
        if (delta.changed || delta.gradientPoints != null) {
            invalidate()
        }
    }

    companion object
}
