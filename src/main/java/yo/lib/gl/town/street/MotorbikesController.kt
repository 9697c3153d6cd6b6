/*
 * Spawns motorbikes on the street for the shared spawn controller. doCanSpawn allows spawning only
 * by local hour and season, and doSpawn picks a bike type from weighted probabilities. It then
 * builds that bike with a seated driver and sometimes a passenger, places it and starts it. Each
 * rider is created by the creature factory and made non-interactive at the bike's worldZ. The
 * rider is then randomised, posed on the "Sit" armature and attached to the bike.
 */
package yo.lib.gl.town.street

import app.bridge.FloatRange
import rand.Random2
import random.MathUtil
import yo.lib.gl.town.man.ClassicCreatureFactory
import yo.lib.gl.town.man.Gentleman
import yo.lib.gl.town.man.GentlemanBody
import yo.lib.gl.town.man.Man
import yo.lib.gl.town.man.ManBody
import yo.lib.gl.town.motorbike.Harley
import yo.lib.gl.town.motorbike.Motorbike
import yo.lib.gl.town.motorbike.Vespa
import dragonBones.Armature

class MotorbikesController(streetLife: StreetLife) : AbstractStreetSpawnController(streetLife) {
    /**
     * Weights indexed by VESPA and HARLEY and passed to MathUtil.weightedIndex; the 0.9 and 0.1
     * set in init strongly favour the Vespa.
     */
    @JvmField
    var probabilities = FloatArray(COUNT)

    init {
        // The base controller draws its wait between spawns from this range of 5000 to 120000.
        delayRange = DELAY_RANGE
        probabilities[VESPA] = 0.9f
        probabilities[HARLEY] = 0.1f
    }

    /**
     * A Harley always gets a gentleman driver. It gets a woman passenger only when a 25% roll
     * succeeds and the feels-like temperature is above 18.
     */
    private fun randomiseHarley(): Motorbike {
        val motorbike = Harley(streetLife)
        motorbike.randomise()
        motorbike.vx = motorbike.preferredVx
        var man = ClassicCreatureFactory.create(streetLife.creatureContext, "gentleman") as Man
        var gBody = man.body as GentlemanBody
        man.isInteractive = false
        man.canBeBig = false
        man.projector = null
        man.worldZ = motorbike.worldZ
        man.role = Gentleman.BIKER
        man.randomise()
        // The pose is chosen after man.randomise(), on whatever armature "Sit" returns for the
        // randomised body.
        var mbArm = man.body.selectArmature("Sit") as Armature
        mbArm.animation.gotoAndStop("harley_driver")
        // The Harley pose hides four right-side bones: shoulder, forearm, thigh and leg. The Vespa
        // pose hides only the shoulder and forearm.
        mbArm.findBone("ShoulderRight").isVisible = false
        mbArm.findBone("ForearmRight").isVisible = false
        mbArm.findBone("ThighRight").isVisible = false
        mbArm.findBone("LegRight").isVisible = false
        motorbike.selectDriver(man)
        var t = streetLife.context.getWeather().feelsLikeTemperature.value
        // Both conditions are strict. At t = 20 with a roll of 0.1 a passenger is added, while at
        // exactly t = 18 none is, whatever the roll.
        if (Random2.nextFloat() < 0.25 && t > 18) {
            man = ClassicCreatureFactory.create(streetLife.creatureContext, "woman") as Man
            var mBody = man.body as ManBody
            man.isInteractive = false
            man.canBeBig = false
            man.projector = null
            man.worldZ = motorbike.worldZ
            // The passenger often shares the driver's dark skin tone
            if (gBody.skinTone == 0x555555 && Random2.nextFloat() < 0.7) {
                mBody.skinTone = 0x555555
            }
            man.randomise()
            mbArm = man.body.selectArmature("Sit") as Armature
            mbArm.animation.gotoAndStop("harley_passenger")
            motorbike.selectPassenger(man)
        }
        return motorbike
    }

    /**
     * A Vespa driver gets a helmet half the time, and a passenger is added on a separate 50% roll
     * with no temperature check.
     */
    private fun randomiseVespa(): Motorbike {
        val motorbike = Vespa(streetLife)
        motorbike.randomise()
        motorbike.vx = motorbike.preferredVx
        var man = ClassicCreatureFactory.create(streetLife.creatureContext, "gentleman") as Man
        var gBody = man.body as GentlemanBody
        man.isInteractive = false
        man.canBeBig = false
        man.projector = null
        man.worldZ = motorbike.worldZ
        if (Random2.nextFloat() < 0.5) {
            gBody.selectHelmet()
            // Within a helmet, the visor is on half the time, and only without a visor is glass
            // rolled. So a helmet has a visor 50% of the time, glass 25% and neither 25%.
            var v = Random2.nextFloat() < 0.5
            gBody.helmetVisor = v
            if (!v) gBody.helmetGlass = Random2.nextFloat() < 0.5
            // 70% of helmets take the bike's colour.
            if (Random2.nextFloat() < 0.7) gBody.hatColor = motorbike.color
        }
        man.randomise()
        var mbArm = man.body.selectArmature("Sit") as Armature
        mbArm.animation.gotoAndStop("vespa_driver")
        mbArm.findBone("ShoulderRight").isVisible = false
        mbArm.findBone("ForearmRight").isVisible = false
        motorbike.selectDriver(man)
        if (Random2.nextFloat() < 0.5) {
            man = ClassicCreatureFactory.create(streetLife.creatureContext, "woman") as Man
            var mBody = man.body as ManBody
            man.isInteractive = false
            man.canBeBig = false
            man.projector = null
            man.worldZ = motorbike.worldZ
            // The passenger often shares the driver's dark skin tone
            if (gBody.skinTone == 0x555555 && Random2.nextFloat() < 0.7) {
                mBody.skinTone = 0x555555
            }
            // This reads the driver's helmet state, so it must run after the driver's helmet
            // rolls. The passenger wears a helmet 80% of the time when the driver does and 50%
            // otherwise.
            var hatProbability = if (gBody.hasHelmet()) 0.8f else 0.5f
            if (Random2.nextFloat() < hatProbability) {
                mBody.selectHelmet()
                var v = Random2.nextFloat() < 0.5
                mBody.helmetVisor = v
                if (!v) mBody.helmetGlass = Random2.nextFloat() < 0.5
                if (Random2.nextFloat() < 0.7) mBody.hatColor = motorbike.color
            }
            man.randomise()
            mbArm = man.body.selectArmature("Sit") as Armature
            mbArm.animation.gotoAndStop("vespa_passenger")
            motorbike.selectPassenger(man)
        }
        return motorbike
    }

    override fun doCanSpawn(): Boolean {
        // Spawning is allowed only when the hour is strictly above 7 and below 24, and never in
        // the "winter" season.
        val time = streetLife.context.moment
        val h = time.localRealHour
        val seasonId = streetLife.context.getDay().seasonId
        return h > 7 && h < 24 && seasonId != "winter"
    }

    override fun doProvidePopulateCount(): Int {
        // The initial population is one motorbike on a 10% roll, otherwise none.
        return if (Random2.nextFloat() < 0.1) 1 else 0
    }

    override fun doSpawn(forced: Boolean) {
        // The bike is fully built, with riders attached, before randomiseLocation and start are
        // called.
        val motorbike = randomise(MathUtil.weightedIndex(probabilities))
        motorbike.randomiseLocation(forced)
        motorbike.start()
    }

    fun randomise(type: Int): Motorbike {
        // Any type other than HARLEY, including an out-of-range index, yields a Vespa.
        if (type == HARLEY) {
            return randomiseHarley()
        }
        return randomiseVespa()
    }

    companion object {
        /**
         * COUNT must be declared before VESPA and HARLEY. Each of them takes COUNT++ in
         * declaration order, giving VESPA = 0 and HARLEY = 1 and leaving COUNT at 2 before any
         * instance sizes its probabilities array.
         */
        private var COUNT = 0
        private val DELAY_RANGE = FloatRange(5000f, 120000f)
        @JvmField
        val VESPA: Int = COUNT++
        @JvmField
        val HARLEY: Int = COUNT++
    }
}
