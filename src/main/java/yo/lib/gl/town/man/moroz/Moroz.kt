/*
 * Gentleman that owns a GiftParticleHost and drives it from its lifecycle. A tap launches a gift
 * burst, and each tick advances the particles after the base tick. Exiting drops the container so
 * the next burst builds a fresh one, and disposal also disposes the host.
 */
package yo.lib.gl.town.man.moroz

import rs.lib.mp.pixi.PixiEvent
import yo.lib.gl.town.creature.StreetCreatureContext
import yo.lib.gl.town.man.Gentleman

class Moroz(creatureContext: StreetCreatureContext) : Gentleman(creatureContext) {

    val particleHost = GiftParticleHost(this)

    init {
        this.profileProjection = true
        this.canBeBig = false
    }

    override fun doDispose() {
        this.particleHost.dispose()
        super.doDispose()
    }

    override fun doExited() {
        super.doExited()
        this.particleHost.dropParticleContainer()
    }

    override fun doNeedUmbrellaHand(): Boolean {
        return role == Gentleman.MOROZ
    }

    override fun doTap(e: PixiEvent) {
        super.doTap(e)
        launchGifts()
    }

    fun launchGifts() {
        this.particleHost.launchGifts()
    }

    override fun tick(dt: Long) {
        super.tick(dt)
        this.particleHost.tick(dt)
    }

}
