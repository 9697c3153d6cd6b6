package organizer

import core.AppContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import system.AppInitializer
import testutil.registerMainThread
import testutil.runToFinish
import yo.lib.mp.model.landscape.LandscapeRepository

@RunWith(RobolectricTestRunner::class)
class LandscapeOrganizerViewModelTest {
    @Before
    fun attach() {
        AppContext.attach(RuntimeEnvironment.getApplication())
        AppInitializer.initialize(RuntimeEnvironment.getApplication())
        registerMainThread()
        runToFinish(LandscapeRepository().loadTask)
    }

    @Test
    fun listsTheCatalogueAndClosesWithTheChosenLandscape() {
        val params = LandscapeOrganizerParams()
        params.locationId = "2643743"
        params.setSelectedLandscapeId("com.yowindow.town")
        val vm = LandscapeOrganizerViewModel()
        vm.start(params)

        val native = vm.getCategories().value!!.first { it.id == LandscapeOrganizerViewModel.CATEGORY_NATIVE }
        val ids = native.landscapes.map { it.landscapeId }
        assertTrue(ids.containsAll(listOf("com.yowindow.village", "com.yowindow.town", "com.yowindow.seaside")))
        assertEquals(listOf("com.yowindow.town"), native.landscapes.filter { it.selected }.map { it.landscapeId })

        var result: LandscapeOrganizerResult? = null
        vm.setResultHandler { result = it }
        val seaside = native.landscapes.first { it.landscapeId == "com.yowindow.seaside" }
        vm.selectItem(native.landscapes.indexOf(seaside), seaside)

        assertEquals("com.yowindow.seaside", result!!.landscapeId)
        assertEquals(LandscapeOrganizerResult.RESULT_OK, result!!.resultCode)
        assertEquals("2643743", result!!.locationId)
        assertTrue(seaside.selected)
    }
}
