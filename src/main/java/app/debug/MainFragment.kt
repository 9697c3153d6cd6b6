package app.debug

import android.net.Uri
import android.view.View
import app.bridge.Callback2
import log.Log2
import system.AppHolder
import core.Logger
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskFactory
import tasks.TaskEvents
import importer.LandscapeImportTask
import yo.lib.mp.gl.landscape.core.OpenLandscapeTask
import yo.lib.mp.model.location.LocationInfo

@Suppress("JoinDeclarationAndAssignment")
class MainFragment : MainFragmentBase() {

    class EmptyEventListener : EventListener {


        override fun onEvent(event: Any) {
        }
    }

    /**
     * Any event other than a SubscriptionEvent makes the cast throw ClassCastException.
     */
    class NoOpSubscriptionListener : EventListener {
        override fun onEvent(event: Any) {
            handle(event as TaskEvents.SubscriptionEvent)
        }

        fun handle(event: TaskEvents.SubscriptionEvent) {
        }
    }

    /**
     * Same cast rule as above: a non-SubscriptionEvent throws ClassCastException.
     */
    class NoOpPurchaseListener : EventListener {
        override fun onEvent(event: Any) {
            handle(event as TaskEvents.SubscriptionEvent)
        }

        fun handle(event: TaskEvents.SubscriptionEvent) {
        }
    }


    /**
     * Hides the view on any event, whatever its type or payload.
     */
    class ViewHider(private var myView: View) : EventListener {
        override fun onEvent(event: Any) {
            myView.visibility = View.GONE
        }
    }

    /**
     * Builds an import task for the given URI; after it finishes, the task opens and selects the
     * imported landscape.
     */
    class ValriRaTaskFactory(private val myUri: Uri, val fragment: MainFragment) : TaskFactory {
        override fun build(): Task2 {
            val path = myUri.toString()
            val task = LandscapeImportTask(path)
            // The checks run in order: a failed import is logged even when cancelled, while a
            // cancelled or finished run returns silently.
            task.onFinishSignal.add2(object : EventListener {
                override fun onEvent(event: Any) {
                    val landscapeId = task.landscapeId
                    // A null id means the import produced no landscape, so there is nothing to
                    // open.
                    if (landscapeId == null) {
                        Log2.error("landscape import error")
                        return
                    }
                    if (task.isCancelled) {
                        return
                    }
                    if (fragment.isFinished) {
                        return
                    }
                    // A still-running landscape task is cancelled first so it cannot compete with
                    // the new open task.
                    var t = getLandscapeView(fragment)
                    if (t != null && t.isRunning) {
                        t.cancel()
                    }
                    val landscapeId2 = landscapeId.toString()
                    Log2.info("MainFragment", "importing landscape finished - $landscapeId")
                    val host = fragment.appWindow.glView.stage.landscapeManager.landscapeHost
                    t = OpenLandscapeTask(host, landscapeId2)
                    // The ready listener is attached before the task is queued so it is in place
                    // whenever the task runs.
                    appReadyListener(fragment, t)
                    t.forceReload = false
                    fragment.appWindow.glView.taskQueue.add(t, true)
                    // Selection is posted to the stage and runs later, so the fragment may have
                    // finished by then; it is checked again.
                    AppHolder.instance.app.stage.post {
                        if (fragment.isFinished) {
                            return@post
                        }
                        fragment.appWindow.glModel.gameController.mainSelectLandscape(landscapeId2)
                    }
                }

            })
            return task
        }
    }

    class FilePurgeStartListener : EventListener {
        override fun onEvent(event: Any) {
            onPurgeStarted(event as Event)
        }

        fun onPurgeStarted(event: Event) {
            Logger.info("FilePurgeManager.runningFileTasks.start")
        }
    }

    class FilePurgeFinishListener : EventListener {
        override fun onEvent(event: Any) {
            onPurgeFinished(event as Event)
        }

        fun onPurgeFinished(event: Event) {
            Log2.debug("FilePurgeManager.runningFileTasks.finish")
        }
    }

    class LocationUriLoadListener(val fragment: MainFragment, val uri: Uri) : EventListener {
        override fun onEvent(event: Any) {
            onLocationUriLoaded(event as Event)
        }

        /**
         * Progress is hidden before the finished check, so the indicator goes away even when no
         * landscape task starts.
         */
        fun onLocationUriLoaded(event: Event) {
            fragment.hideProgress()
            if (fragment.isFinished) {
                return
            }
            val factory = createLandscapeTaskFor(fragment, uri)
            startLandscapeTask(fragment, factory, true)
        }
    }


    class MainLocationAction(private val fragment: MainFragment) : Function0<Unit> {
        override operator fun invoke() {
            if (fragment.isFinished) {
                return
            }
            // A null mainInfo throws instead of clearing the shown location.
            val info: LocationInfo = fragment.appWindow.glModel.gameController.mainInfo ?: throw IllegalStateException("Required value was null.")
            fragment.setLocationInfo(info)
        }
    }

    class MainResolvedIdCheckAction(private val fragment: MainFragment, private val landscapeId: String) : Function0<Unit> {
        override operator fun invoke() {
            if (fragment.isFinished) {
                return
            }
            // If the main location already resolves to this id, nothing is pushed, so the back
            // stack gets no duplicate entry.
            if (fragment.appWindow.glModel.gameController.mainResolvedId == landscapeId) {
                return
            }
            fragment.backStackController.pushLandscape(landscapeId)
        }
    }

    /**
     * Listeners are attached only if the fragment is still alive when this deferred callback runs.
     */
    class DeferredFragmentRunnable(private val fragment: MainFragment) : Callback2 {
        override fun run() {
            if (fragment.isFinished) {
                return
            }
            attachListenersFor(fragment)
        }
    }
}
