/*
 * Places a row of cloud sprites from an atlas along the bottom of the sky layer while the current
 * or upcoming clouds are fair, partly cloudy or mostly cloudy. Sky-model deltas drive
 * updateCloudVisibility, which shows or hides the container and picks a layout seed when the
 * clouds reappear. doValidate then lays out the sprites from that seed, shades each one top to
 * bottom between the sky and fog colours, and sets the container alpha from whiteAlphaValue. The
 * same sprite objects are created once and reused by every layout.
 */
package clouds

import random.MathUtil
import random.RandomGenerator
import random.ShuffledPool
import rs.lib.mp.color.ColorTransform
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.TextureAtlas
import rs.lib.mp.pixi.TextureBitmap
import sky.SkyModelDelta
import skyview.Sky
import skyview.SkyLayer
import time.TimeUtils

class HorizonCloudSprites(sky: Sky, private val atlas: TextureAtlas) : SkyLayer(sky) {

    /**
     * Created on first access, so atlas regions are looked up only once.
     */
    private val sprites = lazy { createSprites() }
    private val container = DisplayObjectContainer()

    /**
     * NaN while hidden, which marks that a new seed is needed on reappearance; it starts at 0f, so
     * the first visible update keeps seed 0 and only invalidates.
     */
    private var phase = 0f
    private var skyColor = 0xFFFFFF
    private var sunColor = 0xFFFFFF

    init {
        addChild(this.container)
    }

    private fun createSprites(): Array<TextureBitmap> {
        val n = spriteNames.size
        val list = ArrayList<TextureBitmap>()
        for (i in 0 until n) {
            val name = spriteNames[i]
            val region = atlas.getRegion(name)
            val sprite = TextureBitmap(region)
            // Centring the pivot makes rotation and negative-scale flips act around the sprite
            // centre.
            sprite.setPivotX(sprite.width / 2)
            sprite.setPivotY(sprite.height / 2)
            list.add(sprite)
        }
        return list.toTypedArray()
    }

    private fun getSprites(): Array<TextureBitmap> {
        return sprites.value
    }

    /**
     * The top vertices get mix ratio 1f and the bottom vertices 0f. For a vertically flipped
     * sprite the vertex indices are swapped, so the shading stays top-to-bottom on screen.
     */
    private fun applyLight(e: TextureBitmap) {
        val isVFlipped = e.scaleY < 0
        val topColorLeft = if (isVFlipped) 2 else 0
        val topColorRight = if (isVFlipped) 3 else 1
        val bottomColorLeft = if (isVFlipped) 0 else 2
        val bottomColorRight = if (isVFlipped) 1 else 3
        // Requires the layer to be on a stage; checkNotNull throws otherwise.
        val t = checkNotNull(stage).tempColorTransform
        ColorTransform.mix(t, skyColor, sunColor, 1f)
        e.setVertexColorTransform(topColorLeft, t)
        e.setVertexColorTransform(topColorRight, t)
        ColorTransform.mix(t, skyColor, sunColor, 0f)
        e.setVertexColorTransform(bottomColorLeft, t)
        e.setVertexColorTransform(bottomColorRight, t)
    }

    private fun updateCloudVisibility() {
        val streak = landscape.momentModel
        val weather = streak.weather
        val clouds = weather.sky.clouds.value
        val nextClouds = weather.sky.cloudsNext.value

        var visible = "fair" == clouds || "partlyCloudy" == clouds || "mostlyCloudy" == clouds
        // Also visible while the overcast transition is incomplete (phase not 1) and the next
        // clouds are in the same set.
        if (weather.sky.overcastTransitionPhase != 1f && ("fair" == nextClouds || "partlyCloudy" == nextClouds || "mostlyCloudy" == nextClouds)) visible = true

        container.setVisible(visible)
        if (!visible) phase = Float.NaN
        else if (phase.isNaN()) {
            val timeMs = streak.moment.getGmt()
            val intervalIndex = MathUtil.minuteIntervalSeed(timeMs, 15f)
            val time = TimeUtils.toLocalTime(timeMs)
            // The seed combines MathUtil.minuteIntervalSeed(gmt, 15f) with the local time, and is
            // picked only when phase is NaN.
            phase = (intervalIndex + time % 1000 / 1000) / 2
            invalidate()
        }
        else invalidate()
    }

    private fun updateLight() {
        skyColor = landscape.skyColors.getColor()
        sunColor = landscape.fog.getFogColorArgb(4500f)
        for (child in container.children) {
            // The container holds only TextureBitmaps added by layoutSprites, so the cast holds.
            val e = child as TextureBitmap
            applyLight(e)
        }
    }

    override fun doContentVisible(visible: Boolean) {
        // Hidden content is skipped; becoming visible brings cloud visibility up to date.
        if (!visible) return
        updateCloudVisibility()
    }

    override fun doValidate() {
        layoutSprites(phase)
        updateLight()
        val model = getSkyModel()
        // Alpha runs from 0.2 at whiteAlphaValue 0 to 1.0 at 1; for example, 0.5 gives 0.6.
        container.setAlpha(0.2f + model.whiteAlphaValue * 0.8f)
    }

    override fun onDelta(e: DeltaEvent) {
        val delta = e.value as SkyModelDelta
        val changes = delta.landscapeDelta
        if (delta.allChanged) {
            updateCloudVisibility()
            return
        }
        if (changes == null) {
            return
        }
        // A weather change can change visibility and reseed; a light-only change below just
        // re-validates with the same phase.
        if (changes.allChanged || changes.weatherChanged) {
            updateCloudVisibility()
            return
        }
        if (changes.lightChanged) {
            invalidate()
            return
        }
    }

    /**
     * Layout depends only on the seed: the same seed gives the same sprites, scales, flips and
     * positions. Each sprite is placed at most once, and placement stops once the running x passes
     * the layer width.
     */
    fun layoutSprites(seed: Float) {
        // The sprites are reused, so they are detached before being repositioned.
        container.removeChildren()
        var runningX = 0f
        val randc = RandomGenerator(seed)
        val list = getSprites()
        val spriteCount = list.size
        val randomSpriteIndex = ShuffledPool(spriteCount, spriteCount, spriteCount, seed)
        for (i in 0 until spriteCount) {
            val spriteIndex = randomSpriteIndex.nextItem()
            val e = list[spriteIndex]
            // Uniform scale between 1 and 1.4 before flips; the rotation below is between −10 and
            // +10 degrees.
            e.setScaleX((1 + randc.nextValue() * 0.4).toFloat())
            e.setScaleY(e.getScaleX())
            var flipX = randc.nextValue() > 0.5
            var flipY = randc.nextValue() > 0.5
            if (flipX) e.setScaleX(-e.getScaleX())
            if (flipY) e.setScaleY(-e.getScaleY())
            e.setRotation(((randc.nextValue() * 20 - 10) * Math.PI / 180).toFloat())
            // The gap is (r − 0.2)·width, from −0.2 to 0.8 sprite widths, so a negative gap
            // overlaps the previous sprite; for example, r = 0.7 at width 100 gives 50.
            val distance = ((randc.nextValue() - 0.2) * e.width).toFloat()
            runningX += distance
            if (runningX > width) {
                break
            }
            e.setX(runningX + e.width / 2)
            // Lifts the sprite's bottom edge between 20 and 60 above the layer bottom.
            val y = -20 - randc.nextValue() * 40
            e.setY(height - e.height / 2 + y)
            container.addChild(e)
            // After a sprite is placed, x advances past its width and the layer width is checked
            // again.
            runningX += e.width
            if (runningX > width) {
                break
            }
        }
    }

    companion object {
        private val spriteNames = arrayOf("a1", "b", "c", "c2", "j")
    }
}
