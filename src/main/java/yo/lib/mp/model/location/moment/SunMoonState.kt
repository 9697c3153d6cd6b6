package yo.lib.mp.model.location.moment

/**
 * Sun and moon in the sky of a place at one moment. moonPhase runs 0 (new) .. 0.5 (full) .. 1.
 */
class SunMoonState {
    @JvmField
    val sun = SkyPosition()
    @JvmField
    val moon = SkyPosition()
    @JvmField
    var moonPhase = 0.0
    /**
     * The angle of the moon's lit side, in degrees from the top of the disk as seen in the sky.
     */
    @JvmField
    var moonAngle = 0.0
}
