package yo.lib.gl.town.car

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class CarColorTest {
    @Test
    fun widerPalettesExtendTheirBase() {
        // BUG is CUTE plus three colours, and TAXI is BUG plus two more.
        assertArrayEquals(CarColor.CUTE, CarColor.BUG.copyOfRange(0, CarColor.CUTE.size))
        assertEquals(CarColor.CUTE.size + 3, CarColor.BUG.size)
        assertArrayEquals(CarColor.BUG, CarColor.TAXI.copyOfRange(0, CarColor.BUG.size))
        assertEquals(CarColor.BUG.size + 2, CarColor.TAXI.size)
        assertArrayEquals(CarColor.CALM, CarColor.POBEDA.copyOfRange(0, CarColor.CALM.size))
    }
}
