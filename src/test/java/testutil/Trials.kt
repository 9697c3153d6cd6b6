package testutil

import android.app.Dialog
import org.robolectric.shadows.ShadowDialog
import yo.lib.mp.model.landscape.LandscapeInfoCollection

/**
 * Shows [landscapeId] on the main screen with the last day of its trial used up a day ago; the
 * trial-over notice that the window's trial check then shows.
 */
fun openTrialOverNotice(program: ProgramStart, landscapeId: String): Dialog {
    useUpTrial(landscapeId)
    program.win.selectLandscape(landscapeId, false)
    leaveHomeGuide(program)
    return trialOverNotice(program)
}

/** Leaves the first start's home location guide, which comes before a landscape's notices, by its "Not now". */
fun leaveHomeGuide(program: ProgramStart) {
    fun notNow() = ShadowDialog.getLatestDialog()?.let { findText(it.window!!.decorView, "Not now") }
    program.pump { notNow() != null }
    notNow()!!.performClick()
}

/** The trial-over notice, once it shows. */
fun trialOverNotice(program: ProgramStart): Dialog {
    fun shown() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing && findText(it.window!!.decorView, "Landscape trial period is over") != null }
    program.pump { shown() != null }
    return shown()!!
}

/** [landscapeId]'s trial with its last day used up a day ago: the window's trial check ends it. */
fun useUpTrial(landscapeId: String) {
    val info = LandscapeInfoCollection.get(landscapeId)!!
    info.trialDaysCounter = 1
    info.trialTimestamp = System.currentTimeMillis() - 2 * 86400000L
    info.apply()
}
