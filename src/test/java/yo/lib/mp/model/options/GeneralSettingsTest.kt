/*
 * Checks that GeneralSettings returns the given default for an unset key and the last stored value
 * once the key is set. The Robolectric application is attached to AppContext before each test.
 */
package yo.lib.mp.model.options

import core.AppContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class GeneralSettingsTest {
    @Before
    fun attach() {
        AppContext.attach(RuntimeEnvironment.getApplication())
    }

    @Test
    fun unsetValuesFallBackToDefaults() {
        // -1 tells a first install from an upgrade.
        assertEquals(-1, GeneralSettings.getLastVersionCode())
        // Any stored code, here 644, replaces the -1 default.
        GeneralSettings.setLastVersionCode(644)
        assertEquals(644, GeneralSettings.getLastVersionCode())

        // While the key is unset, the default passed in is returned.
        assertFalse(GeneralSettings.getBoolean("migrated", false))
        GeneralSettings.setBoolean("migrated", true)
        assertTrue(GeneralSettings.getBoolean("migrated", false))

        // A null value removes the key instead of storing a text.
        GeneralSettings.setUserRootDomain("example.test")
        assertEquals("example.test", GeneralSettings.getUserRootDomain())
        GeneralSettings.setUserRootDomain(null)
        assertNull(GeneralSettings.getUserRootDomain())
    }
}
