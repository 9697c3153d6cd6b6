/*
 * Keeps a strip of street between x1 and x2 where men stand and wait. It tracks the men inside it
 * and the locations reserved for men still walking there. Both lists stay sorted by x, so
 * findVacantX can merge them in a single pass. Men leave through remove, either on exit or,
 * through onManDisposed, when they are disposed.
 */
package yo.lib.gl.town.waitarea

import java.util.ArrayList

import random.MathUtil

import rand.Random2

import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.actor.ActorEvent

import yo.lib.gl.town.man.Man
import yo.lib.gl.town.street.Street
import yo.lib.gl.town.street.StreetLife
import yo.lib.gl.town.street.StreetLocation

/**
 * Global debug switch read in init. When it is true, each new area adds a MarkPart spanning x1 to
 * x2 at depth z1.
 */
var showMarks = false

class WaitArea(
    val streetLife: StreetLife,
    val street: Street,
    val x1: Float = 0f,
    val z1: Float = 0f,
    val x2: Float = 0f,
    val z2: Float = 0f
) {
    @JvmField
    var maxSaturation = 4.5f
    /**
     * Men now in the area, kept in ascending x order by addXSorted.
     */
    private val men = ArrayList<Man>()
    /**
     * Reserved locations in ascending x order. reserveLocation inserts into this list and
     * releaseLocation removes from it.
     */
    private val reservedLocations = ArrayList<WaitAreaLocation>()
    private val onManDisposed: EventListener<Any?>

    private fun addXSorted(man: Man) {
        // Inserts after the last man with a smaller x, so equal values keep arrival order. For xs
        // [2, 5, 8] and a new x of 6 the index is 2. An empty list gives index 0.
        val index = men.indexOfLast { it.x < man.x } + 1
        men.add(index, man)
    }

    private fun detachMan(man: Man) {
        man.onDisposed.remove(onManDisposed)
    }

    // Finds the widest free gap between men and reserved locations and picks a random x inside it
    private fun findVacantX(): Float {
        val manIterator: Iterator<Man> = men.iterator()
        val locationIterator: Iterator<StreetLocation> = reservedLocations.iterator()
        var maxGapX = x1
        var maxGap = 0f
        var leftX = x1
        var man: Man? = null
        var location: StreetLocation? = null
        // Each pass consumes exactly one item, so this guard fails once the two lists hold 1000 or
        // more items in total.
        var index = 1000
        while (man != null || location != null || manIterator.hasNext() || locationIterator.hasNext()) {
            index--
            check(index != 0)
            if (man == null && manIterator.hasNext()) {
                man = manIterator.next()
            }
            if (location == null && locationIterator.hasNext()) {
                location = locationIterator.next()
            }
            // The next right edge is whichever pending item has the smaller x, and that item is
            // consumed. On a tie the reserved location wins.
            var rightX: Float
            if (man != null) {
                if (location != null) {
                    if (man.x < location.x) {
                        rightX = man.x
                        man = null
                    } else {
                        rightX = location.x
                        location = null
                    }
                } else {
                    rightX = man.x
                    man = null
                }
            } else {
                rightX = checkNotNull(location).x
                location = null
            }
            val gap = rightX - leftX
            if (gap > maxGap) {
                maxGap = gap
                maxGapX = leftX
            }
            leftX = rightX
        }
        // This is the gap from the last item to x2. With no men and no reservations it is the
        // whole strip.
        val gap = x2 - leftX
        if (gap > maxGap) {
            maxGap = gap
            maxGapX = leftX
        }
        // pd is padding scaled by the projection at z1. The result stays pd inside the gap: a gap
        // of 100 with pd 10 gives 10 to 90 past its start. A gap narrower than 2*pd gives exactly
        // start + pd.
        val pd = checkNotNull(streetLife.view.projector).scaleAt(z1) * 13.65f
        return maxGapX + pd + Random2.nextFloat() * Math.max(0f, maxGap - 2 * pd)
    }

    fun add(man: Man) {
        addXSorted(man)
        man.onDisposed.add(onManDisposed)
    }

    fun dispose() {
        for (man in men) {
            detachMan(man)
        }
        men.clear()
        reservedLocations.clear()
    }

    /**
     * Detaching first keeps onManDisposed from calling remove on men while this loop iterates the
     * list. Unlike dispose, this leaves reservedLocations untouched.
     */
    fun disposeAllMen() {
        for (man in men) {
            detachMan(man)
            man.dispose()
        }
        men.clear()
    }

    /**
     * Does not reserve the result. The caller reserves it through the location's reserve.
     */
    fun randomizeEntranceLocation(): WaitAreaLocation {
        val location = WaitAreaLocation(this)
        location.x = findVacantX()
        location.z = MathUtil.randomBetween(z1, z2)
        return location
    }

    fun randomizeSpawnLocation(): WaitAreaLocation {
        val location = WaitAreaLocation(this)
        location.x = findVacantX()
        location.z = MathUtil.randomBetween(z1, z2)
        return location
    }

    fun releaseLocation(location: WaitAreaLocation) {
        reservedLocations.remove(location)
    }

    fun remove(man: Man) {
        detachMan(man)
        men.remove(man)
    }

    fun reserveLocation(newLocation: WaitAreaLocation) {
        val index = reservedLocations.indexOfLast { it.x < newLocation.x } + 1
        reservedLocations.add(index, newLocation)
    }

    init {
        if (showMarks) {
            val cz = checkNotNull(streetLife.view.projector).projectY(0f, z1)
            val mark = MarkPart("mark$x1")
            mark.vectorX = x1 / streetLife.vectorScale
            mark.vectorY = cz / streetLife.vectorScale
            mark.vectorWidth = (x2 - x1) / streetLife.vectorScale
            streetLife.add(mark)
        }
        // Drops a disposed man from men so the list holds no disposed actors.
        onManDisposed = object : EventListener<Any?> {
            public override fun onEvent(value: Any?) {
                val event = checkNotNull(value) as ActorEvent
                val man = event.actor as Man
                remove(man)
            }
        }
    }
}
