package yo.activity

import android.view.KeyEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import organizer.LandscapeOrganizerViewModel
import testutil.ProgramStart
import testutil.findText
import testutil.leaveHomeGuide
import testutil.openOrganizer
import testutil.organizerModel
import testutil.tapOrganizerCard
import testutil.trialOverNotice
import testutil.useUpTrial
import yo.app.R
import yo.host.HostApplication
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.NativeLandscapeIds

/**
 * The Station picked with its trial over shows the trial-over notice; "Select a landscape" opens
 * the organizer, whose Back closes it alone and brings the notice back; the notice's Back leaves
 * the Village, and the Seaside, its trial over too, picked then gets a notice of its own, as does
 * the Ocean picked in the organizer that the Seaside's notice opens.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TrialOverNoticesTest {
    @Test
    fun backInTheOrganizerBringsTheNoticeBackAndTheNextExpiredLandscapeGetsItsOwn() {
        val program = ProgramStart()
        useUpTrial(NativeLandscapeIds.STATION)
        useUpTrial(NativeLandscapeIds.SEASIDE)
        useUpTrial(NativeLandscapeIds.OCEAN)
        tapOrganizerCard(program, openOrganizer(program), LandscapeOrganizerViewModel.CATEGORY_NATIVE, NativeLandscapeIds.STATION)
        leaveHomeGuide(program)
        val notice = trialOverNotice(program)
        findText(notice.window!!.decorView, "Select a landscape")!!.performClick()
        fun organizer() = program.fragment.childFragmentManager.findFragmentById(R.id.landscape_organizer_container)
        program.pump { organizer()?.view?.isShown == true && !notice.isShowing }
        val organizer = organizer()!!

        pressBack(program.activity::dispatchKeyEvent)
        program.pump { notice.isShowing && !organizer.requireView().isShown }
        assertFalse(organizer.requireView().isShown)
        assertTrue(notice.isShowing)
        assertEquals(notice, ShadowDialog.getLatestDialog())
        assertFalse(program.activity.isFinishing)

        pressBack(notice::dispatchKeyEvent)
        var shown: String? = null
        program.pump { program.onGlThread { shown = program.win.glView.screen.landscape.info?.id }; shown == NativeLandscapeIds.VILLAGE }
        assertEquals(NativeLandscapeIds.VILLAGE, shown)

        tapOrganizerCard(program, openOrganizer(program), LandscapeOrganizerViewModel.CATEGORY_NATIVE, NativeLandscapeIds.SEASIDE)
        val seasideNotice = trialOverNotice(program)
        assertNotSame(notice, seasideNotice)
        assertEquals(0, LandscapeInfoCollection.get(NativeLandscapeIds.SEASIDE)!!.trialDaysCounter)

        // a notice left by a pick in its organizer: the Ocean picked there gets its own
        findText(seasideNotice.window!!.decorView, "Select a landscape")!!.performClick()
        program.pump { organizer()?.view?.isShown == true }
        tapOrganizerCard(program, organizerModel(program), LandscapeOrganizerViewModel.CATEGORY_NATIVE, NativeLandscapeIds.OCEAN)
        assertNotSame(seasideNotice, trialOverNotice(program))
        assertEquals(0, LandscapeInfoCollection.get(NativeLandscapeIds.OCEAN)!!.trialDaysCounter)
        program.stubs.stop()
    }

    private fun pressBack(dispatch: (KeyEvent) -> Boolean) {
        for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) dispatch(KeyEvent(action, KeyEvent.KEYCODE_BACK))
    }
}
