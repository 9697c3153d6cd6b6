/*
 * Runs the main activity's trial helper as a swipe tutorial once the inherited timer launches, and
 * finishes the guide when that tutorial reports it has finished. One instance is tracked in
 * ourInstance from construction until onFinished.
 */
package app.feature

import app.bridge.ErrorReporter
import app.model.GuideController
import rs.lib.mp.event.EventListener
import system.AppHolder
import yo.app.MainActivity2

class TutorialController(host: GuideController) : TimedLaunchController(host) {
    private var tutorial: TutorialHudSwipeController? = null
    var shownCount = TutorialHudSwipeController.DEFAULT_MODE

    init {
        // A second live instance is only reported; it then replaces the tracked one.
        if (ourInstance != null) {
            ErrorReporter.Debug.report(IllegalStateException("ourInstance is not null"))
        }
        ourInstance = this
    }

    override fun launch() {
        val mainWindow = window as MainActivity2
        mainWindow.glThreadController.post {
            if (this.isDisposed) return@post
            val tuto = mainWindow.trialHelper
            tutorial = tuto
            tuto.setMode(shownCount)
            tuto.finishedEvent.add(loadListener)
            tuto.start()
        }
    }

    override fun onFinished() {
        super.onFinished()
        window.glThreadController.post {
            tutorial?.stop()
            tutorial = null
        }
        ourInstance = null
    }

    private inner class TutorialLoadListener : EventListener<Any?> {

        override fun onEvent(event: Any?) {
            // Unsubscribes first so that each finish is handled once; the guide is then finished
            // on the app thread unless it is already finishing or disposed.
            checkNotNull(tutorial).finishedEvent.remove(this)
            AppHolder.get().thread.post {
                if (this@TutorialController.isFinishing) return@post
                if (isDisposed) return@post
                finishGuide()
            }
        }
    }

    private val loadListener = TutorialLoadListener()

    companion object {
        private var ourInstance: TutorialController? = null
    }
}
