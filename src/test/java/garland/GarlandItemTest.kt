package garland

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GarlandItemTest {
    @Test
    fun variantSetsHowManyLampsLightTogether() {
        val garland = GarlandItem("garland_mc")
        assertEquals(listOf(true, false, true, false), (0..3).map { garland.isLampBright(it) })
        garland.setVariant(2)
        assertEquals(listOf(true, false, false, true), (0..3).map { garland.isLampBright(it) })
    }
}
