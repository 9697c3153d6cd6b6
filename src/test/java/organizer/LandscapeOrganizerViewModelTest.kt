/*
 * Drives the landscape organizer view model through start, the category list and a selection. Each
 * test fills LandscapeOrganizerParams, calls start and reads getCategories. It sets a result
 * handler before selectItem and reads the result right after, so the handler has run by then.
 * Categories come from shared YoModel state, which is why the showcase test replaces the groups
 * before start.
 */
package organizer

import core.AppContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import rs.lib.mp.json.JsonUtils
import system.AppInitializer
import testutil.registerMainThread
import testutil.runToFinish
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeRepository
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.landscape.showcase.GroupModel
import yo.lib.mp.model.landscape.showcase.ServerGroupModel

@RunWith(RobolectricTestRunner::class)
class LandscapeOrganizerViewModelTest {
    @Before
    fun attach() {
        AppContext.attach(RuntimeEnvironment.getApplication())
        AppInitializer.initialize(RuntimeEnvironment.getApplication())
        registerMainThread()
        // Runs the repository's load task to its end before any test starts a view model.
        runToFinish(LandscapeRepository().loadTask)
    }

    @Test
    fun listsTheCatalogueAndClosesWithTheChosenLandscape() {
        val params = LandscapeOrganizerParams()
        params.locationId = "2643743"
        params.setSelectedLandscapeId("com.yowindow.town")
        val vm = LandscapeOrganizerViewModel()
        vm.start(params)

        // containsAll lets the bundled category hold more than these three; the selected id from
        // the params marks exactly one of them.
        val native = vm.getCategories().value!!.first { it.id == LandscapeOrganizerViewModel.CATEGORY_NATIVE }
        val ids = native.landscapes.map { it.landscapeId }
        assertTrue(ids.containsAll(listOf("com.yowindow.village", "com.yowindow.town", "com.yowindow.seaside")))
        assertEquals(listOf("com.yowindow.town"), native.landscapes.filter { it.selected }.map { it.landscapeId })

        var result: LandscapeOrganizerResult? = null
        vm.setResultHandler { result = it }
        val seaside = native.landscapes.first { it.landscapeId == "com.yowindow.seaside" }
        // selectItem takes the item's index within its category plus the item. The result carries
        // RESULT_OK, the chosen id and the params' location id, and the item becomes selected.
        vm.selectItem(native.landscapes.indexOf(seaside), seaside)

        assertEquals("com.yowindow.seaside", result!!.landscapeId)
        assertEquals(LandscapeOrganizerResult.RESULT_OK, result!!.resultCode)
        assertEquals("2643743", result!!.locationId)
        assertTrue(seaside.selected)
    }

    @Test
    fun theRandomLandscapeIsPickedAsTheLandscapeOfTheDay() {
        val vm = LandscapeOrganizerViewModel()
        vm.start(LandscapeOrganizerParams())
        var result: LandscapeOrganizerResult? = null
        vm.setResultHandler { result = it }
        val random = vm.getCategories().value!!.single { it.id == LandscapeOrganizerViewModel.CATEGORY_RANDOM }.landscapes.single()
        vm.selectItem(0, random)

        // the location follows the random landscape, which is today's
        assertEquals("#random", result!!.landscapeId)
        val manager = YoModel.landscapeManager
        // The result keeps the "#random" marker; resolveLandscapeId maps it to the random
        // controller's current id.
        assertEquals(manager.randomController.currentId, manager.resolveLandscapeId(result!!.landscapeId))
    }

    // which categories the organizer lists: the row that makes a landscape of a photo, the bundled
    // landscapes, the user's own (even none), the random landscape, then each showcase group that
    // holds landscapes
    private fun group(json: String, isNew: Boolean) = GroupModel().also {
        // isNew sets the local flag that the showcase category reports through isNew.
        it.serverModel = ServerGroupModel.fromJson(JsonUtils.parse(json)!!)
        it.localModel.isNew = isNew
    }

    @Test
    fun showcaseGroupsWithLandscapesFollowTheBundledOnesAndEmptyGroupsStayOut() {
        // The empty group stays out of the list, and the other group becomes the last category.
        YoModel.showcaseRepo.showcaseModel.groups = mutableListOf(
            group("""{"id":5,"name":"Sea","landscapes":[{"id":634},{"id":2544}]}""", true),
            group("""{"id":6,"name":"Empty","landscapes":[]}""", false),
        )
        val vm = LandscapeOrganizerViewModel()
        val params = LandscapeOrganizerParams()
        // The resolved form of short id "2544" is matched by the showcase entry with that shortId.
        params.setSelectedLandscapeId(LandscapeServer.resolvePhotoLandscapeId("2544"))
        vm.start(params)

        val categories = vm.getCategories().value!!
        assertEquals(listOf(LandscapeOrganizerViewModel.CATEGORY_CREATE, LandscapeOrganizerViewModel.CATEGORY_NATIVE,
            LandscapeOrganizerViewModel.CATEGORY_MY, LandscapeOrganizerViewModel.CATEGORY_RANDOM, "showcase_5"), categories.map { it.id })
        // A showcase category's id is "showcase_" plus the group id, and its title and isNew come
        // from the group.
        val sea = categories[4]
        assertEquals("Sea", sea.title)
        assertTrue(sea.isNew)
        assertEquals(listOf("634", "2544"), sea.landscapes.map { it.shortId })
        // the chosen landscape is marked where it shows, in the showcase
        assertEquals(listOf("2544"), categories.flatMap { c -> c.landscapes.filter { it.selected } }.map { it.shortId })
    }
}
