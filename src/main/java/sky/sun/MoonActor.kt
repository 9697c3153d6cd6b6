/*
 * Draws the moon as three stacked, centre-pivoted sprites from a texture atlas: a back disk, a
 * body image and a 16-frame shadow clip. updateShadowFrame maps a phase in 0..1 to a shadow frame
 * and hides the shadow close to full moon. In interactive builds, being added to the display list
 * attaches frameListener through a TapListener. Each event then steps the phase by 0.05, wrapping
 * to 0 once it passes 1.02, and redraws the shadow. doRemoved detaches the listener again.
 */
package sky.sun

import app.bridge.BuildFlags
import rs.lib.mp.gl.display.TapListener
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.PixiEvent
import rs.lib.mp.pixi.RegionImage
import rs.lib.mp.pixi.MovieClip as ShadowSprite
import rs.lib.mp.pixi.TextureAtlas
import rs.lib.mp.pixi.TextureBitmap
import util.TextBreaker

class MoonActor(atlas: TextureAtlas) : DisplayObjectContainer() {
    /**
     * Only the interactive stepping reads or writes this; calls to updateShadowFrame from outside
     * do not update it.
     */
    private var phase: Float = 0f
    private val frameTicker = TapListener()
    private val frameListener = object : TapListener.Handler2() {
        override fun handle(e: PixiEvent?) {
            // each event advances the displayed moon phase
            var phase = phase
            phase += 0.05f
            if (phase > 1.02) {
                phase = 0f
            }
            this@MoonActor.phase = phase
            updateShadowFrame(phase)
        }
    }

    fun getBodySprite(): TextureBitmap {
        return bodySprite
    }

    private var bodySprite: TextureBitmap
    protected override fun doAdded() {
        super.doAdded()
        if (BuildFlags.interactive) {
            frameTicker.attach(this, frameListener)
        }
    }

    protected override fun doRemoved() {
        super.doRemoved()
        if (BuildFlags.interactive) {
            frameTicker.detach()
        }
    }

    fun updateShadowFrame(phase: Float) {
        // Worked cases: phase 0 gives 17, then 16 after the decrement, then 15; phase 0.5 gives 8
        // then 7; phase 0.94 gives 1 then 0; phase 0.96 or 1 gives 0 then -1, clamped to 0 with
        // the shadow hidden. So the index always stays in 0..15.
        var frameIndex = ((1f - phase) * 17).toInt()
        var shadowVisible = true
        // Index 16 would be past the last of the 16 shadow frames.
        if (--frameIndex == 16) {
            --frameIndex
        }
        if (frameIndex < 0) {
            frameIndex = 0
            // close to full moon the shadow is hidden
            if (phase > 0.95) {
                shadowVisible = false
            }
        }
        shadowSprite.setVisible(shadowVisible)
        if (shadowVisible) {
            shadowSprite.gotoAndStop(frameIndex)
        }
    }

    /**
     * Only the back and shadow get the plain colour; the body sprite is left out and keeps
     * whatever color transform is set on it.
     */
    override fun setColor(color: Int) {
        backSprite.setColor(color)
        shadowSprite.setColor(color)
    }

    fun setShadowRotation(rotation: Float) {
        shadowSprite.setRotation(rotation)
    }

    private var backSprite: TextureBitmap
    private var shadowSprite: ShadowSprite

    companion object {}

    /**
     * Frames moon_phase_ 0 to 15 must all exist or checkNotNull stops construction; the body shows
     * frame 15, and the shadow is drawn white and scaled to 1.1 so it covers the body's edge.
     */
    init {
        name = "Moon"
        if (BuildFlags.interactive) {
            setInteractive(true)
        }
        val shadowFrames = ArrayList<RegionImage>()
        for (i in 0 until 16) {
            shadowFrames.add(checkNotNull(atlas.getRegion("moon_phase_" + TextBreaker.formatIndex(i))))
        }
        backSprite = TextureBitmap(atlas.getRegion("moon_back"))
        backSprite.name = "back"
        backSprite.setPivotX(backSprite.getWidth() / 2)
        backSprite.setPivotY(backSprite.getHeight() / 2)
        addChild(backSprite)
        bodySprite = TextureBitmap(shadowFrames[15])
        bodySprite.name = "body"
        bodySprite.setPivotX(bodySprite.getWidth() / 2)
        bodySprite.setPivotY(bodySprite.getHeight() / 2)
        bodySprite.frameIndex = 1
        addChild(bodySprite)
        shadowSprite = ShadowSprite(shadowFrames.toTypedArray())
        shadowSprite.name = "shadow"
        shadowSprite.setPivotX(shadowSprite.getWidth() / 2)
        shadowSprite.setPivotY(shadowSprite.getHeight() / 2)
        shadowSprite.setColor(0xFFFFFF)
        shadowSprite.setScale(1.1f)
        addChild(shadowSprite)
    }
}
