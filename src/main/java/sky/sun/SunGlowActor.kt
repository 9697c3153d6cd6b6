/*
 * Draws a glow sprite over the sun in a landscape view. While on stage it listens to the view's
 * sky model, and every event, as well as being added to the stage, reruns updateGlow. updateGlow
 * hides the glow unless the sun is visible and the view fits to width. It then moves the sun
 * position to global coordinates to measure occlusion and back to container-local coordinates to
 * place the sprite. Scale, tint and alpha come from sun altitude curves, the occlusion factor, fog
 * colour at distance 4500 and the overcast phase. Removal from the stage drops the listener.
 */
package sky.sun

import rs.lib.mp.color.ColorConversion
import rs.lib.mp.color.ColorTransform
import rs.lib.mp.color.HsvColor
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.MutablePoint
import rs.lib.mp.pixi.TextureAtlas
import rs.lib.mp.pixi.TextureBitmap
import math.FloatUtils
import sky.AlphaCurve
import sky.SizeCurve
import yo.lib.mp.gl.landscape.core.LandscapeView

class SunGlowActor(private val landscapeView: LandscapeView) : DisplayObjectContainer() {
    private var glowSprite: TextureBitmap
    private val tmpColor = HsvColor()
    private val tmpPoint = MutablePoint()
    private val sizeCurve = SizeCurve()
    private val alphaCurve = AlphaCurve()
    /**
     * The event payload is ignored; any sky model event leads to a full glow update.
     */
    private val listener: EventListener = object : EventListener {
        override fun onEvent(e: Any?) {
            onUpdate(e as DeltaEvent?)
        }

        fun onUpdate(e: DeltaEvent?) {
            updateGlow()
        }
    }
    /**
     * Holds the last value given to setVisible so repeated calls with the same value skip the
     * superclass; it starts true.
     */
    private var visibleFlag = true
    protected override fun doStageAdded() {
        landscapeView.getSkyModel().eventDispatcher.addEventListener(
            listener
        )
        updateGlow()
    }

    protected override fun doStageRemoved() {
        landscapeView.getSkyModel().eventDispatcher.removeEventListener(listener)
    }

    override fun isVisible(): Boolean {
        return super.isVisible()
    }

    override fun setVisible(visible: Boolean) {
        if (visibleFlag == visible) {
            return
        }
        visibleFlag = visible
        super.setVisible(visible)
    }

    /**
     * Maps a factor onto 0..1 with a floor of 0.4 for nonzero values: 0.35 gives 0.5, 0.14 gives
     * 0.2 raised to 0.4, 0 stays 0, and anything above 0.7 gives 1.
     */
    private fun computeGlowScale(originalFactor: Float): Float {
        var result = if (originalFactor > 0.7f) 1f else originalFactor / 0.7f
        if (result != 0f && result < 0.4f) {
            result = 0.4f
        }
        return result
    }

    private fun updateGlow() {
        // A stage is required; this runs only from doStageAdded or the listener, which is attached
        // only while on stage.
        val stage = checkNotNull(getStage())
        val landscapeContext = landscapeView.getContext()
        val landscapeView = landscapeView
        val renderer = landscapeView.getSkyModel()
        val isSunVisible: Boolean = renderer.isSunVisible()
        val visible: Boolean = isSunVisible && landscapeView.isFitToWidth()
        if (!visible) {
            glowSprite.setVisible(false)
            return
        }

        renderer.getScaledSunPosition(tmpPoint)
        val container = landscapeView.getContainer()
        // The point goes to global space because occlusion is measured there, and the radius is
        // converted the same way below.
        container.localToGlobal(tmpPoint, tmpPoint)

        // The radius is half the sun size times the model scale, turned into a global distance.
        val globalRadius: Float = distanceLocalToGlobal(renderer.getSunSize() * renderer.getScale() / 2)
        val occlusionFactor = landscapeView.computeOcclusionFactor(tmpPoint.x, tmpPoint.y, globalRadius)
        val factor: Float = occlusionFactor * renderer.getFactor()
        val visible2 = factor > 0
        landscapeView
            .getContainer()
            .globalToLocal(tmpPoint, tmpPoint)
        val x: Float = tmpPoint.x
        val y: Float = tmpPoint.y
        val overcastPhase: Float = landscapeContext.getWeather().sky.getOvercastTransitionPhase()
        // The glow is hidden only at an overcast phase of exactly 1 or when the occlusion-weighted
        // factor is not positive.
        val visible3 = visible2 && overcastPhase != 1f
        glowSprite.setVisible(visible3)
        if (!visible3) {
            return
        }
        val sunAltitudeAngle: Float = renderer.getSunAltitude()
        val glowScaleRatio = computeGlowScale(factor)
        val fogColor: Int = landscapeContext.fog.colorFor(4500f)
        // The fog alpha is the top byte, 0..255; mapRange turns 180 into 1 and 255 into 0, e.g.
        // 217.5 gives 0.5, and no fog alpha leaves the factor at 1.
        val fogAlpha: Float = (((fogColor shr 24) and 0xff).toFloat())
        var alphaFactor = 1f
        if (fogAlpha > 0) {
            alphaFactor = FloatUtils.mapRange(fogAlpha, 180f, 0xff.toFloat(), 1f, 0f)
        }
        val size = (sizeCurve.get(sunAltitudeAngle) as Float) * 0.8f * glowScaleRatio * alphaFactor
        // The overcast term is 1 - min(1, 2 * overcastPhase), e.g. 0.25 halves the alpha and 0.5
        // or more gives 0; the white alpha term runs from 0.1 to 1.
        val alphaStep2 = 2f
        val alphaStep1 = 1f
        // the glow fades out as the sky becomes overcast
        val alpha = (size
            * (alphaStep1 - 1f.coerceAtMost(overcastPhase * alphaStep2)
                ) * (renderer.getWhiteAlpha() * 0.9f + 0.1f))
        val scale: Float = (alphaCurve.get(sunAltitudeAngle) as Float) * renderer.getScale() * 15
        glowSprite.setScaleX(scale)
        glowSprite.setScaleY(scale)
        glowSprite.setX(x)
        glowSprite.setY(y)

        val color = renderer.getSunColor()
        val hsv = tmpColor
        ColorConversion.toHsv(color, hsv)
        // The brightness of the sun colour is scaled by 1 - 2 * overcastPhase, e.g. halved at
        // 0.25, before it is used as the tint base against the fog colour.
        hsv.setValue(hsv.getValue() * (alphaStep1 - overcastPhase * alphaStep2))
        val tintColor = ColorConversion.toInt(hsv)
        val transform = stage.getTempColorTransform()
        ColorTransform.applyTint(transform, tintColor, fogColor, alpha)
        glowSprite.setColorTransform(transform)
    }

    /**
     * The sprite starts hidden and is shown only once updateGlow finds the sun visible.
     */
    init {
        val atlas: TextureAtlas = landscapeView.yostage.getRenderer().getTextureManager().getAtlas()
        val glowSprite = TextureBitmap(atlas.getRegion("glow"))
        glowSprite.setPivotX(glowSprite.getWidth() / 2)
        glowSprite.setPivotY(glowSprite.getHeight() / 2)
        glowSprite.setVisible(false)
        addChild(glowSprite)
        this.glowSprite = glowSprite
    }
}
