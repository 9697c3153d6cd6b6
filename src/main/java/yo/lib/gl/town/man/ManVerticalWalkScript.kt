package yo.lib.gl.town.man

import dragonBones.Armature
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener

/**
 * Walks a man straight in depth to targetZ, facing away (direction 3) when the target lies deeper
 * and toward the viewer (4) otherwise; x moves linearly from the start to targetX, when given.
 */
class ManVerticalWalkScript(man: Man) : ManScript(man) {
    @JvmField
    var checkTargetOnTick = false
    @JvmField
    var targetZ = Float.NaN
    @JvmField
    var targetX = Float.NaN
    private var startZ = Float.NaN
    private var startX = Float.NaN
    private var armature: Armature? = null

    private val onLoopComplete: EventListener<Event?> = EventListener {
        man.controlPoint()
        if (!isRunning) return@EventListener
        if (!checkTargetOnTick) checkTargetZ()
    }

    override fun doStart() {
        startZ = man.getWorldZ()
        startX = man.getWorldX()
        if (targetX.isNaN()) targetX = startX
        if (targetZ.isNaN()) targetZ = startZ
        man.setDirection(if (targetZ > startZ) 3 else 4)
        man.speed = man.preferredSpeed
        man.updateZSpeed()
        man.body.setAnimationName("walk")
        val armature = checkNotNull(man.body.selectArmature(if (man.getDirection() == 3) "Back" else "Front"))
        this.armature = armature
        man.body.startAnimation()
        man.body.isPlay = isPlay()
        armature.addEventListener("loopComplete", onLoopComplete)
        // A man already at the depth is done at once.
        if (targetZ == startZ) finish()
    }

    override fun doFinish() {
        armature?.removeEventListener("loopComplete", onLoopComplete)
        armature = null
    }

    override fun doPlay(play: Boolean) {
        if (man.isDisposed) return
        man.body.isPlay = play
    }

    override fun doTick(deltaTime: Long) {
        man.setWorldZ(man.getWorldZ() + man.vz * deltaTime)
        // x follows z: halfway in depth is halfway from startX to targetX.
        val dz = (man.getWorldZ() - startZ) / (targetZ - startZ)
        man.setWorldX(startX + dz * (targetX - startX))
        if (checkTargetOnTick) checkTargetZ()
    }

    private fun checkTargetZ() {
        val passed = if (man.getDirection() == 4) man.getWorldZ() <= targetZ else man.getWorldZ() >= targetZ
        if (passed) {
            man.setWorldZ(targetZ)
            man.setWorldX(targetX)
            finish()
        }
    }
}
