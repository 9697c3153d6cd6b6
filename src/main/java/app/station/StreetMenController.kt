/*
 * Decides which passers-by appear on the station street and where each one walks to. A request for
 * any type first tries a surprise man, and otherwise falls back to a type chosen by the kids
 * condition. Gentlemen and women then get weighted pickers for what they carry before they are
 * randomised. Route ends favor a bench for men of type 6, and otherwise use a random wait area.
 */
package app.station

import random.MathUtil
import random.WeightedPicker
import core.WeightedValue
import yo.lib.gl.town.bench.BenchLocation
import yo.lib.gl.town.man.ClassicManFactory
import yo.lib.gl.town.man.Gentleman
import yo.lib.gl.town.man.GentlemanBody
import yo.lib.gl.town.man.Man
import yo.lib.gl.town.man.Woman
import yo.lib.gl.town.man.WomanBody
import yo.lib.gl.town.street.MenController
import yo.lib.gl.town.street.StreetLocation

class StreetMenController(streetLife: StationStreet) : MenController(streetLife) {
    init {
        // The controller keeps at most 20 men on the street.
        setMaxMenCount(20)
    }

    override fun doRandomiseMan(requiredType: Int): Man {
        var man: Man? = null
        var requiredType = requiredType
        val isKid = isKidsCondition()
        // -1 means any type: a surprise man is tried first
        if (requiredType == -1) {
            man = rollSurpriseMan()
            if (man == null) {
                // If no surprise man is available, type 1 is used when the kids condition holds
                // and type 3 otherwise.
                requiredType = if (!isKid) 3 else 1
            }
        }
        if (man == null) {
            man = factory.createForType(requiredType)
        }
        if (man is Gentleman) {
            val body = man.body as GentlemanBody
            // The hand item picker gives weight 0.4 to value 0 and 0.2 to each of the three items,
            // which sum to 1.0, so value 0 is twice as likely as any single item.
            body.handItemRandomiser = WeightedPicker(arrayOf(
                WeightedValue(0.4f, 0),
                WeightedValue(0.2f, GentlemanBody.DIPLOMAT),
                WeightedValue(0.2f, GentlemanBody.PORTFEL),
                WeightedValue(0.2f, GentlemanBody.VIOLIN)
            ))
        } else if (man is Woman) {
            val body = man.body as WomanBody
            // The three bag weights are equal, so no single bag option is favored over the others.
            body.bagRandomiser = WeightedPicker(arrayOf(
                WeightedValue(0.2f, 0),
                WeightedValue(0.2f, WomanBody.HAND_BAG),
                WeightedValue(0.2f, WomanBody.BIG_BAG)
            ))
        }
        man.randomise()
        return man
    }

    override fun doRandomiseRouteFinish(man: Man, location: StreetLocation?, forward: Boolean): StreetLocation {
        val s = this.streetLife
        // men of type 6 may head for a random bench other than the current one
        if (ClassicManFactory.isOfType(man, 6)) {
            val benches = s.streetBenches
            // A random bench is tried 60 percent of the time. interpolateInt over 0 to size - 1
            // gives the index, so 4 benches yield an index from 0 to 3.
            if (Math.random() < 0.6) {
                val index = MathUtil.interpolateInt(0, benches.size - 1)
                val bench = benches[index]
                // The bench the man already sits at is skipped. If that bench is chosen, or it
                // returns no entrance location, he goes to a wait area instead.
                if (location !is BenchLocation || location.seat.bench !== bench) {
                    val resultLocation = bench.randomizeEntranceLocation(man)
                    resultLocation?.let { return it }
                }
            }
        }
        val waitAreas = s.waitAreas
        val last = MathUtil.interpolateInt(0, waitAreas.size - 1)
        val area = waitAreas[last]
        return area.randomizeEntranceLocation()
    }
}
