package app.physics

/**
 * The ball game that a ball and the foot tracker play in: its area (x, y, width, height, in
 * pixels), its pixel scale, its tuning and the foot, and the game events they report.
 */
interface ActivityHandler {
    val scale: Float
    val config: Config

    fun getX(): Float
    fun getY(): Float
    fun getWidth(): Float
    fun getHeight(): Float

    fun getFoot(): MotionTracker

    fun playSound(name: String, volume: Float, x: Float)

    fun onKick()

    /**
     * The ball is below the bottom of the area.
     */
    fun onBallDropped(ball: BallPhysics)

    /**
     * How the ball reacts to the foot and the walls, in the ball's per-second units.
     */
    interface Config {
        fun kickPower(): Float
        fun boostChance(): Float
        fun boostFactor(): Float
        fun sideKickFactor(): Float
        fun minWallSpeed(): Float
    }
}
