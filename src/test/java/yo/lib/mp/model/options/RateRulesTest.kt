package yo.lib.mp.model.options

import core.AppContext
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** When the menu offers "Rate YoWindow": a year after the dialog was seen, a day after a click. */
@RunWith(RobolectricTestRunner::class)
class RateRulesTest {
    private val day = 86400000L

    @Before
    fun attach() {
        AppContext.attach(RuntimeEnvironment.getApplication())
    }

    @Test
    fun aRatingIsAskedForAgainAYearAfterItWasSeenOrClicked() {
        val now = System.currentTimeMillis()
        assertTrue(GeneralOptions.isRateRequired())
        assertFalse(GeneralOptions.isRateClickedExpired())

        // a click without the dialog seen counts from the click
        GeneralOptions.rateClickedGmt = now - 2 * day
        assertFalse(GeneralOptions.isRateRequired())
        assertTrue(GeneralOptions.isRateClickedExpired())
        GeneralOptions.rateClickedGmt = now - 366 * day
        assertTrue(GeneralOptions.isRateRequired())

        // once seen, the seen time rules over an older click
        GeneralOptions.rateSeenGmt = now - 364 * day
        assertFalse(GeneralOptions.isRateRequired())
        GeneralOptions.rateSeenGmt = now - 366 * day
        assertTrue(GeneralOptions.isRateRequired())

        GeneralOptions.rateClickedGmt = now - day / 2
        assertFalse(GeneralOptions.isRateClickedExpired())
    }
}
