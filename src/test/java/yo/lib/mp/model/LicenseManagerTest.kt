/*
 * Checks LicenseManager under the FREE edition. It reports free, a repeated updateUnlimited fires
 * one change, and the trial starts with resetTrialStart and ends with discardTrial. The edition is
 * a global on YoModel, so the finally block sets it back to UNLIMITED for other tests.
 */
package yo.lib.mp.model

import core.AppContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import rs.lib.mp.event.EventListener
import testutil.registerMainThread

@RunWith(RobolectricTestRunner::class)
class LicenseManagerTest {
    @Before
    fun attach() {
        AppContext.attach(RuntimeEnvironment.getApplication())
        registerMainThread()
    }

    @Test
    fun freeEditionIsFreeAndTheTrialRunsFromItsStart() {
        val manager = LicenseManager()
        var changes = 0
        manager.onChange.add(EventListener<Any?> { changes++ })
        YoModel.edition = Edition.FREE
        try {
            assertTrue(manager.isFree)
            manager.updateUnlimited()
            manager.updateUnlimited()
            // Two updateUnlimited calls give a single change event, since the second finds nothing
            // new.
            assertEquals(1, changes)

            assertFalse(manager.isTrial)
            manager.resetTrialStart()
            assertTrue(manager.isTrial)
            manager.discardTrial()
            assertFalse(manager.isTrial)
            // Discarding the trial leaves the manager free, as before the trial.
            assertTrue(manager.isFree)
        } finally {
            YoModel.edition = Edition.UNLIMITED
        }
    }
}
