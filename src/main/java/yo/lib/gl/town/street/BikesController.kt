/*
 * Spawns cyclists on bikes from just after 7 o'clock until midnight, outside winter, with 5–120
 * seconds between spawns. At start, one rider appears in place with a 10% chance.
 */
package yo.lib.gl.town.street

import random.MathUtil
import rand.Random2
import rs.lib.mp.pixi.DisplayObjectContainer
import app.bridge.FloatRange
import yo.lib.gl.town.bike.Bike
import yo.lib.gl.town.bike.BikeRideScript
import yo.lib.gl.town.man.Boy
import yo.lib.gl.town.man.ClassicCreatureFactory
import yo.lib.gl.town.man.Man

class BikesController(streetLife: StreetLife) : AbstractStreetSpawnController(streetLife) {

    companion object {
        private val DELAY_RANGE = FloatRange(5000f, 120000f)
    }

    init {
        delayRange = DELAY_RANGE
    }

    override fun doCanSpawn(): Boolean {
        val momentModel = streetLife.context.momentModel
        val localRealHour = momentModel.moment.localRealHour
        val seasonInfo = streetLife.context.getDay()
        val summerSeason: Boolean = seasonInfo.seasonId != "winter"
        // For example, hour 7.0 gives false and 7.5 gives true; a "winter" season always gives
        // false.
        if (localRealHour <= 7 || 24f <= localRealHour || !summerSeason) {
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
        val x: Random2 = Random2.Default
        // Each rider is a "boy" with 40% chance, otherwise a "gentleman".
        val name = if (x.nextDouble() < 0.4) "boy" else "gentleman"
        val man = ClassicCreatureFactory.create(streetLife.creatureContext, name) as Man
        man.vectorScale = streetLife.vectorScale * 0.35f
        man.canBeBig = false
        val boy = man
        if (boy is Boy) {
            boy.age = MathUtil.randomBetween(5f, 20f)
        }
        man.randomise()
        val bikeSymbol = streetLife.actorsSpriteTree.requireDisplayObject("BikeSymbol") as DisplayObjectContainer
        val bike = Bike(streetLife.actorsSpriteTree, streetLife.view, man, bikeSymbol)
        bike.build()

        val menController = streetLife.menController
        val street = menController.randomiseStreet()
        // Direction 2 rides toward x2 and direction 1 toward x1, each with 50% chance.
        man.direction = if (x.nextDouble() < 0.5) 2 else 1
        val manScript = BikeRideScript(man, bike)
        // The target lies one body width beyond the far end of the street, so the rider leaves the
        // view before the script ends.
        manScript.setTargetX(if (man.direction == 2) street.x2 + man.width else street.x1 - man.width)
        man.worldZ = street.randomiseZ()
        if(atEntrance) {
            // Entrance riders start one body width outside the near end; others start anywhere
            // along the street.
            man.worldX = if (man.direction == 2) street.x1 - man.width else street.x2 + man.width
        } else {
            man.worldX = street.randomiseX()
        }
        // For example, 200 with a man.vectorScale of 0.35 and a scale of 1 gives a bike speed of
        // 0.07.
        bike.setSpeed(MathUtil.randomBetween(140f, 300f) * man.vectorScale/1000*man.scale)
        streetLife.addActor(man)
        man.runScript(manScript)
    }

}
