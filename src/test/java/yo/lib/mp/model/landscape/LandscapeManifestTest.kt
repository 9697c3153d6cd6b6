/*
 * Checks how a landscape manifest reads its JSON: which values stand when keys are missing, how
 * views, orientation info and UI menus come from nested objects, and how a serialized copy reads
 * back while the original stays sealed. Each test builds a fresh manifest through parse(). setUp()
 * first registers the current thread with a main-looper controller in the thread registry.
 */
package yo.lib.mp.model.landscape

import android.os.Handler
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.thread.ThreadController
import rs.lib.mp.thread.ThreadRegistry
import yo.lib.mp.model.landscape.ui.LandscapeCheckBox

@RunWith(RobolectricTestRunner::class)
class LandscapeManifestTest {

    @Before
    fun setUp() {
        ThreadRegistry.register(ThreadController(Handler(Looper.getMainLooper())), Thread.currentThread())
    }

    /**
     * Builds a new manifest and fills it in place, so each call starts from defaults and no state
     * passes between tests.
     */
    private fun parse(json: String) = LandscapeManifest().apply { deserialize(json) }

    @Test
    fun missingKeysReadAsDefaults() {
        val m = parse("""{"name":"Lake"}""")
        assertEquals("picture", m.type)
        assertEquals(1, m.formatVersion)
        assertEquals(1, m.version)
        assertTrue(m.isPanDownAllowed)
        assertTrue(m.yMinPan.isNaN())
        assertNull(m.getOrientationInfo(1))
        assertNull(m.propertiesUi)
        // Even with no views key, the manifest holds one view: the default view, read from the
        // top-level keys.
        assertEquals(1, m.views.size)
        val view = m.defaultView
        assertFalse(view.isHorizonLevelSet)
        assertEquals(-1, view.hudConflictLevel)
        assertTrue(view.maskBlurRadius.isNaN())
        assertNull(view.depthInfo)
        assertNull(view.water)
    }

    @Test
    fun viewsOrientationAndUiAreRead() {
        val m = parse(
            """{"horizonLevel":300,"wantSky":true,
               "landscape":{"pivot":{"x":10,"y":20},"undisclosedSize":{"width":1023.6,"height":500}},
               "portrait":{"undisclosedSize":{"height":5}},
               "propertiesUi":[{"id":"snow","label":"Snow"}],
               "surpriseMenuUi":[{"id":"a","label":"A","emoji":"*"}],
               "views":[{"id":"night","horizonLevel":10}]}"""
        )
        // The top-level keys make the default view, and each entry of views adds one more, giving
        // two here.
        assertEquals(2, m.views.size)
        assertEquals(300, m.defaultView.horizonLevel)
        assertTrue(m.defaultView.wantSky)
        assertTrue(m.hasView("night"))
        assertEquals(10, m.views[1].horizonLevel)
        // Orientation 2 is the landscape object, and its width of 1023.6 is read back as 1024.
        val landscape = m.getOrientationInfo(2)!!
        assertEquals(1024f, landscape.undisclosedSize.x)
        assertEquals(10f, landscape.pivot.x)
        // an undisclosed size without width drops the orientation
        assertNull(m.getOrientationInfo(1))
        assertEquals("snow", (m.propertiesUi!!.children[0] as LandscapeCheckBox).id)
        assertEquals("*", m.surpriseMenuUi!!.children[0].emoji)
    }

    @Test
    fun writtenManifestReadsBackAndSealStopsEdits() {
        val m = parse("""{"name":"Lake","panDown":false,"yMinPan":0.5,"maskBlurRadius":2,"horizonLevel":40,"depth":{"nearMeters":100}}""")
        // The copy is not sealed, so it takes the change that the original refuses below, and its
        // serialized text then feeds a fresh parse.
        val copy = m.copy()
        copy.defaultView.wantSky = true
        val back = parse(copy.serializeToString())
        assertFalse(back.isPanDownAllowed)
        assertEquals(0.5f, back.yMinPan)
        assertEquals(2f, back.defaultView.maskBlurRadius)
        assertEquals(40, back.defaultView.horizonLevel)
        assertEquals(100f, back.defaultView.depthInfo!!.nearMeters)
        // farMeters was not in the JSON, so 1500 is what the depth info holds when only nearMeters
        // is given.
        assertEquals(1500f, back.defaultView.depthInfo!!.farMeters)
        assertTrue(back.defaultView.wantSky)
        assertFalse(m.defaultView.wantSky)
        // Writing to the original's view must throw IllegalStateException, so reaching the next
        // line means the seal did not hold.
        try {
            m.defaultView.wantSky = true
            throw AssertionError("sealed view was changed")
        } catch (e: IllegalStateException) {
        }
    }
}
