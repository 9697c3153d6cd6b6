package yo.activity

import android.app.NotificationManager
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import app.feature.TemperatureNotificationGuide
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import notification.NotificationOptions
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import testutil.ProgramStart
import testutil.fixHomeAndFinishTutorials
import testutil.startOngoingNotification
import yo.host.service.OngoingNotificationService
import yo.host.HostApplication
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.EggHuntOptions
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.options.GeneralSettings

/**
 * The status bar temperature is on in the app but the system blocks the app's notifications:
 * the main screen says so at start; "remind me later" (on by default) puts
 * the next reminder two starts ahead, so the next start does not show it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class TemperatureNotificationGuideTest {
    @Test
    fun blockedStatusBarTemperatureIsToldAtStartAndRemindedLater() {
        val app = RuntimeEnvironment.getApplication()
        val first = ProgramStart()
        val request = generateSequence { shadowOf(app).nextStartedService }
            .first { it.component?.className == OngoingNotificationService::class.java.name }
        // the user turns the app's notifications off; the service's next start finds them blocked
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        startOngoingNotification(request)
        first.pump { NotificationOptions.isOngoingNotificationSystemBlocked }
        fixHomeAndFinishTutorials()
        // the earlier offers of the start are done
        GeneralOptions.isNotificationPermissionRequested = true
        GeneralOptions.wasAnyLandscapeSelected = true
        GeneralOptions.wasPhotoLandscapeMade = true
        GeneralOptions.markFeatureSeen("radarButton")
        EggHuntOptions.setWelcomeSeen(true)
        YoModel.options.apply()
        first.controller.pause().stop().destroy()
        first.stubs.stop()

        val program = ProgramStart()
        assertTrue(program.win.guideController.currentGuide is TemperatureNotificationGuide)
        val dialog = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().single { it.isShowing }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        program.pump { GeneralOptions.getOfferLaunchDelta("temperatureNotificationMissing") == 4L }
        val session = GeneralSettings.getActivitySessionCount()
        assertEquals(session + 2, GeneralOptions.getNextOfferLaunchCount("temperatureNotificationMissing"))
        assertEquals(4L, GeneralOptions.getOfferLaunchDelta("temperatureNotificationMissing"))
        program.controller.pause().stop().destroy()
        program.stubs.stop()

        val again = ProgramStart()
        assertFalse(again.win.guideController.currentGuide is TemperatureNotificationGuide)
        again.stubs.stop()
    }
}
