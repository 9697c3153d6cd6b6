/*
 * Spawns cats that stroll along one of the man streets under a CatBrowseScript, with the base
 * controller's delay range set to DELAY_RANGE. Each cat is scaled from the street's vector scale,
 * placed at a random depth between the street's z bounds, and sized from its armature bounds. Its
 * walk limits reach one cat width past both street ends. When its script ends normally, the cat is
 * removed and disposed.
 */
package yo.lib.gl.town.street

import rand.Random2
import util.DirectionUtil
import app.bridge.FloatRange

import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.MutablePoint
import rs.lib.mp.script.Script

import yo.lib.gl.town.cat.Cat
import yo.lib.gl.town.cat.CatBrowseScript
import yo.lib.gl.town.man.ClassicCreatureFactory

class CatsController(streetLife: StreetLife) : AbstractStreetSpawnController(streetLife) {
    private val tempPoint = MutablePoint()

    init {
        delayRange = DELAY_RANGE
    }

    override fun doProvidePopulateCount(): Int {
        val r = Random2.nextFloat()
        var spawnCount = if (r < 0.3) 1 else 0
        // The thresholds nest: r below 0.3 gives 1 cat, below 0.05 gives 2, and below 0.0001 gives
        // 3; e.g. r = 0.03 gives 2.
        if (r < 0.05) spawnCount++
        if (r < 0.0001) spawnCount++
        if (DELAY_RANGE === DELAY_DEMO_RANGE) {
            spawnCount = 6
        }
        return spawnCount
    }

    override fun doSpawn(toEntrance: Boolean) {
        val cat = ClassicCreatureFactory.create(streetLife.creatureContext, "cat") as Cat
        val vectorScale = streetLife.vectorScale * 0.5f
        cat.vectorScale = vectorScale
        // The cat's scale is half the street's; e.g. a street scale of 2 gives 1, so
        // animationXSpeed is 20 and speed is 0.04.
        cat.animationXSpeed = 20 / vectorScale
        val speed = 0.04f * vectorScale
        cat.preferredSpeed = speed
        cat.speed = speed
        cat.acceleration = vectorScale * 0.0002f
        cat.randomise()
        val streetIndices = streetLife.manStreetIndices
        val index = streetIndices[(Random2.nextFloat() * streetLife.manStreetIndices.size).toInt()]
        val street = streetLife.streets[index]
        cat.direction = 2
        val catBody = cat.catBody
        catBody.selectArmature("Profile")
        cat.worldZ = street.z2 + (street.z1 - street.z2) * Random2.nextFloat()
        DisplayUtil.getTotalBounds(catBody.display, tempPoint)
        cat.width = tempPoint.x * cat.scale
        cat.height = tempPoint.y * cat.scale
        val script = CatBrowseScript(cat)
        // The limits lie one cat width beyond each street end, so an entrance spawn starts fully
        // outside the street span.
        script.left = street.x1 - cat.width
        script.right = street.x2 + cat.width
        if (toEntrance) {
            cat.worldX = script.left
            if (Random2.nextFloat() < 0.5) {
                cat.worldX = script.right
                cat.direction = DirectionUtil.flip(cat.direction)
            }
        } else {
            cat.worldX = street.x1 + (street.x2 - street.x1) * Random2.nextFloat()
            if (Random2.nextFloat() < 0.5) {
                cat.direction = 1
            }
        }
        script.onFinishCallback = object : Script.FinishCallback {
            public override fun onEvent(s: Script) {
                // A cancelled script leaves the cat in place; only a normal finish removes and
                // disposes it.
                if (s.isCancelled) return
                if (streetLife.isChild(cat)) {
                    streetLife.removeActor(cat)
                }
                cat.dispose()
            }
        }
        streetLife.addActor(cat)
        cat.runScript(script)
    }

    companion object {
        private val DELAY_DEMO_RANGE = FloatRange(5000f, 5000f)
        private val DELAY_RANGE = FloatRange(5000f, 240000f)
    }
}
