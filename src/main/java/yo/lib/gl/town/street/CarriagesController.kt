/*
 * Spawns a woman pushing a carriage from just after 8:30 until 20:00, outside winter, with 5–300
 * seconds between spawns. At start, one appears in place with a 10% chance. The carriage copies
 * the woman's scale, direction, speed and depth, and is disposed whenever she is.
 */
package yo.lib.gl.town.street

import rand.Random2
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.actor.ActorEvent
import util.DirectionUtil
import app.bridge.FloatRange
import yo.lib.gl.town.carriage.Carriage
import yo.lib.gl.town.creature.StreetWalkScript
import yo.lib.gl.town.man.WomanBody

class CarriagesController(streetLife: StreetLife) : AbstractStreetSpawnController(streetLife) {

    companion object {
        private val DELAY_RANGE = FloatRange(5000f, 300000f)
    }

    init {
        delayRange = DELAY_RANGE
    }

    override fun doCanSpawn(): Boolean {
        val momentModel = streetLife.context.momentModel
        val localRealHour = momentModel.moment.localRealHour
        val seasonInfo = streetLife.context.getDay()
        val summerSeason: Boolean = seasonInfo.seasonId != "winter"
        // For example, hour 8.5 gives false and 9 gives true.
        if (localRealHour <= 8.5 || 20f <= localRealHour || !summerSeason) {
            return false
        }
        return true
    }

    override fun doProvidePopulateCount(): Int {
        if (Random2.nextDouble() < 0.1) {
            return 1
        } else return 0
    }

    override fun doSpawn(atEntrance: Boolean) {
        val vectorScale = streetLife.vectorScale * 0.35f
        val menController = streetLife.menController
        val man = menController.factory!!.createMan("woman")
        man.profileProjection = true
        man.randomHeight = false
        man.canBeBig = false
        man.canHoldUmbrella = false
        man.canDragUp = false
        (man.manBody as WomanBody).primaryHandBehavior = 2
        man.randomise()
        val street: Street = menController.randomiseStreet()
        // An entrance spawn starts at a street entrance; otherwise the woman is placed somewhere
        // along the street.
        man.selectStreetLocation( if (atEntrance) menController.randomiseStreetEntrance(street) else menController.randomiseStreetLocation(street) )

       val carriage = Carriage(streetLife)
        carriage.randomise()

        // This ties the carriage's lifetime to the woman's, including when toDisposeOnExit
        // disposes her.
        man.onDisposed.add(object:EventListener<Any?> {
            override fun onEvent(e: Any?) {
                if(!carriage.isDisposed) carriage.dispose()
            }
        })

        carriage.scale = man.identityScale
        carriage.direction = man.direction
        // The woman's speed must be computed before it is copied, as an absolute value, to the
        // carriage.
        man.updateXSpeed()

        carriage.vx = Math.abs(man.vx)
        carriage.worldY = man.worldY
        carriage.worldZ = man.worldZ

        // With a vectorScale of 1, this gives 68 × 0.35 = 23.8 scaled by carriage.scaleX.
        val dy = 68*vectorScale*carriage.scaleX
        val dWorldX = dy

        carriage.worldX = man.worldX + dWorldX
        streetLife.addActor(carriage)
        if(atEntrance) {
            // Both actors shift back by the offset plus half the carriage width in the walking
            // direction, so the pair enters together.
            val dx = dWorldX + carriage.width/2*DirectionUtil.sign(man.direction)
            man.worldX -= dx
            carriage.worldX -= dx
        }
        carriage.start()
        val script = StreetWalkScript(man, street)
        // Combined with the listener above, the carriage is removed once the walk ends and the
        // woman is disposed.
        man.toDisposeOnExit = true
        man.runScript(script)
    }

}
