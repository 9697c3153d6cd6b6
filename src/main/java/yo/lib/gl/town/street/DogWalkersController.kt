/*
 * Spawns a man of factory type 1 together with a dog, both walking the same street toward the same
 * anchor, each under its own StreetWalkScript. Spawning is allowed only for local hours strictly
 * between 7 and 24. The dog is usually placed ahead of the man at a depth-scaled distance and
 * sometimes behind him, and both are disposed on exit.
 */
package yo.lib.gl.town.street

import rand.Random2
import random.MathUtil
import util.DirectionUtil
import app.bridge.FloatRange

import yo.lib.gl.town.creature.StreetWalkScript
import yo.lib.gl.town.dog.Dog
import yo.lib.gl.town.man.ClassicCreatureFactory
import yo.lib.gl.town.man.Gentleman
import yo.lib.gl.town.man.Woman

/**
 * controls flow of dog walkers,
 * men with dogs who walk on streets
 *
 * dog is always facing same as man
 */
class DogWalkersController(streetLife: StreetLife) : AbstractStreetSpawnController(streetLife) {
    init {
        delayRange = DELAY_RANGE
    }

    override fun doCanSpawn(): Boolean {
        val clock = streetLife.context.moment
        val hour = clock.localRealHour
        return hour > 7 && hour < 24
    }

    override fun doProvidePopulateCount(): Int {
        var count = 0
        val r = Random2.nextFloat()
        // r below 0.1 gives one walker, and below 0.0001 gives two.
        if (r < 0.1) count = 1
        if (r < 0.0001) count++
        return count
    }

    /**
     * @param onEntrance spawn at a street entrance rather than somewhere on the street
     */
    override fun doSpawn(onEntrance: Boolean) {
        val menController = streetLife.menController
        val man = menController.factory.createForType(1)
        man.profileProjection = true
        man.randomise()
        val street = menController.randomiseStreet()
        var manLocation: StreetLocation
        manLocation = if (onEntrance) {
            menController.randomiseStreetEntrance(street)
        } else {
            menController.randomiseStreetLocation(street)
        }
        man.selectStreetLocation(manLocation)
        val dog = ClassicCreatureFactory.create(streetLife.creatureContext, "dog") as Dog
        dog.randomise()
        dog.dogBody.selectArmature("Profile")
        var scale = 0.35f * streetLife.vectorScale
        dog.vectorScale = scale
        dog.animationXSpeed = 20 / scale
        var isBig = false
        // A woman's dog is shrunk and a gentleman's enlarged, each with a 50% chance; only the
        // enlarged dog counts as big.
        if (man is Woman) {
            if (Random2.nextFloat() < 0.5) {
                dog.scale = 0.71428573f
            }
        } else if (man is Gentleman) {
            if (Random2.nextFloat() < 0.5) {
                dog.scale = 1.4285715f
                isBig = true
            }
        }
        val proj = streetLife.view.projector
        var xRings = MathUtil.interpolate(10f, 50f)
        scale = proj.scale / manLocation.z
        // The offset shrinks with depth; e.g. a projector scale of 100 at z 200 halves an offset
        // of 30 to 15.
        xRings *= scale
        val space = 20 * streetLife.vectorScale
        if (!isBig && Random2.nextFloat() < 0.1) {
            // Unless the dog is big, a 10% chance puts it behind the man, but only when the offset
            // exceeds 20 * vectorScale.
            if (xRings > space) xRings = -xRings
        }
        dog.worldX = man.worldX + DirectionUtil.sign(man.direction) * xRings
        dog.worldZ = man.worldZ
        dog.direction = man.direction
        dog.speed = man.speed
        streetLife.addActor(dog)
        // For entrance spawns with the dog ahead, both are shifted back by the offset plus half
        // the dog's width, so the dog does not start past the entrance.
        if (onEntrance && xRings > 0) {
            val dx = (xRings + dog.width / 2) * DirectionUtil.sign(man.direction)
            man.worldX = man.worldX - dx
            dog.worldX = dog.worldX - dx
        }
        var targetAnchor = 2
        // Direction 2 targets anchor 2 and any other direction targets anchor 1; man and dog share
        // the anchor, so both head the same way.
        if (man.direction != 2) {
            targetAnchor = 1
        }
        val walkScript = StreetWalkScript(man, street)
        walkScript.setTargetAnchor(targetAnchor)
        man.toDisposeOnExit = true
        man.runScript(walkScript)
        val dogWalkScript = StreetWalkScript(dog, street)
        dogWalkScript.setTargetAnchor(targetAnchor)
        dog.toDisposeOnExit = true
        dog.runScript(dogWalkScript)
    }

    companion object {
        private val DELAY_RANGE = FloatRange(5000f, 240000f)
    }
}
