package app.badges

import app.model.AppWindow
import app.physics.ActivityHandler
import app.physics.BallPhysics
import app.physics.MotionTracker
import app.sound.SoundFactory
import app.sound.SoundPool2
import rs.lib.mp.pixi.TextureBitmap

/**
 * The ball game that the football badge starts: played over the whole window, the finger is the
 * foot. It counts the kicks; a ball that falls out at the bottom ends the game (the window's game
 * controller lets it go). Sounds go through the window's sound manager.
 */
class FootballGame(private val win: AppWindow) : ActivityHandler {
    private val foot = MotionTracker(this, TextureBitmap(null as rs.lib.mp.pixi.RegionImage?))
    private var soundPool: SoundPool2? = null
    var kickCount = 0
        private set

    override val scale: Float
        get() = win.glView.renderer.stage?.uiManager?.dpiScale ?: 1f

    override val config: ActivityHandler.Config = object : ActivityHandler.Config {
        override fun kickPower(): Float = 900f
        override fun boostChance(): Float = 0.1f
        override fun boostFactor(): Float = 1.5f
        override fun sideKickFactor(): Float = 0.4f
        override fun minWallSpeed(): Float = 100f
    }

    override fun getX(): Float = 0f
    override fun getY(): Float = 0f
    override fun getWidth(): Float = win.glView.renderer.stage?.width ?: 0f
    override fun getHeight(): Float = win.glView.renderer.stage?.height ?: 0f

    override fun getFoot(): MotionTracker = foot

    override fun playSound(name: String, volume: Float, x: Float) {
        var pool = soundPool
        if (pool == null) {
            pool = SoundFactory.createSoundPool(win.soundManager)
            soundPool = pool
        }
        // The sound pans with the ball: left edge -1, right edge 1.
        val width = getWidth()
        val pan = if (width > 0f) (x / width) * 2f - 1f else 0f
        pool.playSound("core/$name", volume, pan)
    }

    override fun onKick() {
        kickCount++
    }

    override fun onBallDropped(ball: BallPhysics) {
        if (win.gameController.getActivity() === this) {
            win.gameController.setActivity(null)
        }
        soundPool?.dispose()
        soundPool = null
    }
}
