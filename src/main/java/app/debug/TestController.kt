/*
 * Debug hooks for a MainFragment that start guides through the window's StartupGuideController and
 * open links or other apps through the fragment's router. Every guide method casts
 * window.guideController to StartupGuideController, so they throw when another controller type is
 * installed.
 */
package app.debug

import android.os.Bundle
import guide.LandscapeTutorialStep
import app.feature.StartupGuideController
import guide.WizardStep
import wizard.Wizard
import app.bridge.BuildFlags
import app.bridge.Callback2
import rs.lib.mp.event.EventListener
import yo.app.MainActivity2
import yo.lib.mp.model.YoModel
import core.Logger
import java.util.Random

class TestController(private val fragment: MainFragment) {
    private val listener = EventListener<Any?> { Logger.log("Wizard finished, result=${(it as Wizard.Result?)?.code()}") }
    private var random = Random()
    private val window: MainActivity2
        get() = fragment.appWindow

    fun reset() {}
    /**
     * Only debug builds post a callback to the GL thread and open the wizard. The finish log is
     * written in every build.
     */
    fun runTests() {
        if (BuildFlags.isDebug) {
            window.glThreadController.post(object : Callback2 {
                override fun run() {
                }
            })
            openWizard()
        }
        Logger.logTagged("TestController", "test: finished!")
    }

    fun dismissGuide() {
        val guideController: StartupGuideController = window.guideController as StartupGuideController
        val guide = guideController.currentGuide
        // When no guide is showing, nothing happens.
        guide?.dismiss()
    }

    private fun openWizard() {
        val controller = window.guideController as StartupGuideController
        controller.start(WizardStep(controller))
    }

    fun showTutorial() {
        val controller = window.guideController as StartupGuideController
        val guide2 = LandscapeTutorialStep(controller)
        // Marks the tutorial as the first step and makes it animated and skippable before it
        // starts.
        guide2.isFirst = true
        guide2.isAnimated = true
        guide2.isSkippable = true
        controller.start(guide2)
    }

    fun openOceanApp() {
        fragment.router.openAppPackage("com.yowindow.ocean", null)
    }

    fun shareLandscapeLink() {
        val landscapeId = "634"
        val commentPart = "#commento-db1dd97f031ec47e51d863af21e2088dac75a7fa3ddedf03adb0da351f54d923"
        // Builds a landscape page URL on YoModel.rootDomain for landscape 634, keeping the
        // fragment part after "#", and hands it to the router.
        var url = "http://landscape.${YoModel.rootDomain}/l/${landscapeId}${commentPart}"

        fragment.router.openUrl(url)
    }

    fun openLandscapeLink() {
        var landscapeId = "2866"
        var url = "http://landscape.${YoModel.rootDomain}/l/${landscapeId}"
        val args = Bundle()
        args.putString("extra_scroll_to_landscape", url)
        args.putBoolean("extra_scroll_to_middle", true)
        // Called before the organizer opens. The args ask the organizer to scroll to this
        // landscape URL and centre it.
        fragment.onBeforeNativeWindowOpen()
        fragment.landscapeOrganizerController.openLandscapeOrganizer(args)
    }
}
