package yo.lib.gl.town.street

import org.junit.Assert.assertEquals
import org.junit.Test
import timing.Ticker

class UnitSpawnControllerTest {
    private val ticker = Ticker()
    private var time = 0L

    private fun advance(ms: Long) {
        val end = time + ms
        while (time < end) {
            time += 10
            ticker.tick(time)
        }
    }

    @Test
    fun aUnitIsSpawnedAfterADelayAroundTheLifeShareOnlyWhileUnitsAreMissing() {
        ticker.tick(time)
        val controller = UnitSpawnController(ticker)
        var spawns = 0
        controller.onSpawn.add { spawns++ }
        // Two units of 1000 ms life: the delay is 250 to 750 ms (half to one and a half of 500).
        controller.setAverageUnitLife(1000f)
        controller.setExpectedUnitCount(2)
        advance(240)
        assertEquals(0, spawns)
        advance(520)
        assertEquals(1, spawns)

        // With as many units as expected nothing more comes.
        controller.setUnitCount(2)
        controller.schedule()
        advance(3000)
        assertEquals(1, spawns)

        // One unit gone: another comes, after the fixed delay when there is one.
        controller.fixedDelay = 100
        controller.setUnitCount(1)
        advance(90)
        assertEquals(1, spawns)
        advance(20)
        assertEquals(2, spawns)

        // The street schedules again on every moment change: with the same settings the running
        // delay goes on.
        repeat(3) {
            controller.schedule()
            advance(40)
        }
        assertEquals(3, spawns)
    }
}
