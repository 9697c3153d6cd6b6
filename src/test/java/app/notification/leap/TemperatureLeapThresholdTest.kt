package app.notification.leap

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class TemperatureLeapThresholdTest {
    private fun leap(a: Float, b: Float, threshold: Int) =
        TemperatureLeapNotificationController.isTemperatureLeap(a, b, threshold)

    @Test
    fun aLeapIsAChangeOfRoundedDegreesThatMeetsTheThreshold() {
        // 10.4 and 12.6 round to 10 and 13: a change of 3 meets 3, not 4
        assertTrue(leap(10.4f, 12.6f, 3))
        assertFalse(leap(10.4f, 12.6f, 4))
        // cooling counts as warming does
        assertTrue(leap(12.6f, 10.4f, 3))
        // 10.6 and 12.4 both round to 11 and 12: only 1 apart
        assertFalse(leap(10.6f, 12.4f, 2))
        assertTrue(leap(-3f, 5f, 8))
        // a check run at once uses a threshold of 1: any rounded change counts, none doesn't
        assertTrue(leap(20f, 21f, 1))
        assertFalse(leap(20.2f, 19.8f, 1))
    }
}
