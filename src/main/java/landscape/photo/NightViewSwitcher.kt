/*
 * Chooses between a landscape's default photo view and its night photo view according to the sun's
 * elevation, and cross-fades between them. preload() builds the default view, and when the sun's
 * elevation is below 1.5 and a night view exists it builds that view too; it adds their preload
 * tasks to the landscape's preload task, and once they succeed updateNightView() decides which
 * view should be shown. Attaching and astro context changes call updateNightView() again, which
 * either loads the night view and fades to it or fades back. A fade renders the target view into a
 * ScreenTextureObject whose sprite alpha a per-tick listener moves, and removeFadeDisplay() tears
 * the fade down once the views are swapped.
 */
package landscape.photo

import landscape2.ChangeFlags as LandscapeContextDelta
import math.FloatUtils
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.MutablePoint
import rs.lib.mp.pixi.ScreenTextureObject
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskBase
import rs.lib.mp.task.TaskEvent
import app.bridge.ErrorReporter
import log.Log2
import views.PlaceholderLandscapeView
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.lib.mp.model.landscape.LandscapeViewInfo

/**
 * Manages night view of a landscape. Loads night view if needed,
 * fades to it, and removes.
 */
class NightViewSwitcher : LandscapePart() {
    /**
     * Fade speed as alpha change per millisecond of tick time, set by updateNightView(); e.g. 0.01
     * makes a full 0 to 1 fade take 100 ms of ticks.
     */
    private var nightWeight = 0f
    /**
     * Set by preload() and disposed in doDispose(); attach and context changes return early while
     * it is null, and updateNightView() throws, so preload() must run first.
     */
    private var defaultView: LandscapeView? = null
    /**
     * Created by preload() or lazily by updateNightView(); kept after fading back to the default
     * view and disposed only in doDispose().
     */
    private var nightView: PhotoLandscapeView? = null
    /**
     * Non-null while a night view preload is pending; updateNightView() requests no new task while
     * it is set.
     */
    private var nightViewLoadTask: Task2? = null

    // fade members
    private var fadingView: LandscapeView? = null
    /**
     * Set together with fadingView when a fade starts and cleared with it by removeFadeDisplay().
     */
    private var fadeDisplay: ScreenTextureObject? = null
    /**
     * Direction of the current fade: true moves toward the fading view, false back to the default
     * view.
     */
    private var targetVisible = false
    private var targetAlpha = 0f // 0 = show default view, 1 = show fading view

    /**
     * Milliseconds to wait before the fade actually starts.
     */
    private var fadeTimeLeft = 0L

    /**
     * Runs when the night view preload task finishes. It clears the stored task first so the
     * following updateNightView() call requests a fresh preload task instead of returning early. A
     * failed task or a detached part leaves the night view unshown.
     */
    private val nightPreloadListener = object : EventListener<Event> {
        override fun onEvent(value: Event?) {
            val nightViewLoadTask = (value as TaskEvent).task
            this@NightViewSwitcher.nightViewLoadTask = null
            Log2.debug("onNightViewPreloadFinish(), isCancelled=" + nightViewLoadTask.isCancelled + ", error=" + nightViewLoadTask.error)
            if (nightViewLoadTask.isSuccess && isAttached) {
                updateNightView()
            }
        }
    }
    private val fadeTickListener = FadeTickListener()

    /**
     * Drops any fade in progress and takes the night view out of the views layer; the view itself
     * is disposed afterwards by doDispose().
     */
    private fun removeNightView() {
        val landscape = landscape
        removeFadeDisplay()
        val view = nightView
        if (view == null) throw NullPointerException("nightView is null")
        landscape.getViewsLayer().remove(view)
    }

    /**
     * Returns the landscape's night view info only while the sun's elevation is below 1.5; at 1.5
     * or above it returns null, which makes callers use the default view. Throws if the landscape
     * has no info.
     */
    private fun findNightViewInfo(): LandscapeViewInfo? {
        val landscape = landscape
        return if (context.getAstro().getSunMoonState().sun.elevation <
           1.5) {
            val landscapeInfo = landscape.info ?: error("Required value was null.")
            landscapeInfo.findViewById(LandscapeViewInfo.ID_NIGHT)
        } else null
    }

    /**
     * Ends a fade: unless the snapshot is already disposed, it removes its content and detaches it
     * and its sprite from their parent. It then clears both fade fields and unregisters the tick
     * listener, which also happens when no fade is running.
     */
    private fun removeFadeDisplay() {
        val screenTextureObject = fadeDisplay
        if (screenTextureObject != null) {
            val parent = screenTextureObject.parent
            if (!screenTextureObject.isDisposed()) {
                screenTextureObject.removeContent()
                if (parent != null) {
                    parent.removeChild(screenTextureObject)
                }
                if (parent != null) {
                    parent.removeChild(screenTextureObject.sprite)
                }
            }
        }
        fadeDisplay = null
        fadingView = null
        context.renderer.ticker.onTick.remove(fadeTickListener)
    }

    /**
     * Starts or redirects a cross-fade between the default view and targetView, beginning after
     * timeRemaining ms. Returns early if a fade already heads the same way, or if no fade runs and
     * the night view's presence in a parent already matches toVisible. A fade already running the
     * other way only flips targetVisible and restarts the delay, so the tick listener reverses
     * from the current alpha.
     */
    private fun fadeTo(targetView: LandscapeView, timeRemaining: Long, toVisible: Boolean) {
        val fadingView2 = fadingView
        if (fadingView2 != null && targetVisible == toVisible) {
            return
        }
        if (fadingView2 == null) {
            if (toVisible == (nightView?.parent != null)) {
                return
            }
        }
        // Reports, without stopping, a view that claims to be attached while having no parent.
        if (targetView.parent == null && targetView.isAttached) {
            ErrorReporter.setBoolean("fadingView.isDisposed", targetView.isDisposed)
            ErrorReporter.reportException(IllegalStateException("setTargetVisibility(), fadingView.isAttached, while its parent is null"))
        }
        val landscape = landscape
        val currentDefaultView = defaultView
        if (currentDefaultView == null) throw NullPointerException("defaultView is null")
        if (currentDefaultView == targetView) {
            throw IllegalStateException("Default view fade is not supported")
        }
        val renderer = landscape.getRenderer()
        // Without an active renderer the final view is set directly and a redraw requested instead
        // of animating.
        if (!renderer.isActive()) {
            if (toVisible) {
                showView(targetView)
            } else {
                showView(currentDefaultView)
            }
            renderer.requestRedraw()
            return
        }
        fadeTimeLeft = timeRemaining
        targetVisible = toVisible
        val currentFadingView = fadingView
        if (currentFadingView == null) {
            fadingView = targetView
            val viewsLayer = landscape.getViewsLayer()
            // Both views must be in the layer during a fade; if the default view is missing, the
            // target is removed first so it is re-added after the default view.
            if (currentDefaultView.parent == null) {
                if (targetView.parent != null) {
                    Log2.debug("before removing fadingView")
                    viewsLayer.remove(targetView)
                }
                viewsLayer.add(currentDefaultView)
            }
            if (targetView.parent == null) {
                if (targetView.isAttached) {
                    ErrorReporter.setBoolean("fadingView.isDisposed", targetView.isDisposed)
                    ErrorReporter.reportException(IllegalStateException("fadingView.isAttached, while its parent is null"))
                    return
                }
                viewsLayer.add(targetView)
            }
            if (!targetView.isAttached) {
                ErrorReporter.setBoolean("fadingView.hasParent", targetView.parent != null)
                ErrorReporter.setString("fadingView.name", targetView.name)
                ErrorReporter.setBoolean("fadingView.isPreloaded", targetView.isPreloaded)
                throw IllegalStateException("fadingView is detached")
            }
            // The snapshot takes the target view's display object as content, so the fade animates
            // this texture's sprite rather than the view itself.
            val screenTextureObject = ScreenTextureObject()
            screenTextureObject.name = "fadeDisplay, fadingView.name=" + targetView.name
            screenTextureObject.disposeWithStage = true
            viewsLayer.container.addChild(screenTextureObject)
            if (!targetView.isAttached) {
                error("fadingView is detached")
            }
            val viewDob = targetView.dob
            if (viewDob == null) {
                error("fadingView.getDob() is null")
            }
            screenTextureObject.content = viewDob
            // Converts the display object's local origin to global coordinates and shifts the
            // sprite up by that y, e.g. a global y of 200 gives a sprite y of -200.
            val globalPoint = MutablePoint()
            viewDob.localToGlobal(globalPoint, globalPoint)
            screenTextureObject.sprite.setY(-globalPoint.y)
            viewsLayer.container.addChild(screenTextureObject.sprite)
            // Starts from the alpha of the view now on screen, so the fade runs its full course
            // without a jump.
            targetAlpha = if (toVisible) 0f else 1f
            screenTextureObject.sprite.setAlpha(targetAlpha)
            fadeDisplay = screenTextureObject
            // From here on FadeTickListener drives the alpha until removeFadeDisplay() unregisters
            // it.
            context.renderer.ticker.onTick.add(fadeTickListener)
        } else if (currentFadingView != targetView) {
            throw IllegalStateException("fadingView is not null")
        }
    }

    private fun showView(view: LandscapeView) {
        landscape.setView(view)
    }

    /**
     * Decides which view should be visible now. When night view info is available, the night view
     * is created if needed and preloaded; once no task is returned it fades in, delayed by 1000 ms
     * when the manifest's entranceMode is 0. Otherwise an existing night view fades out with no
     * delay, and the default view is shown when there is none.
     */
    private fun updateNightView() {
        if (!isAttached) return
        val view = defaultView
        if (view == null) throw NullPointerException("defaultView is null")
        val landscape = landscape
        val sunElevation = context.getAstro().getSunMoonState().sun.elevation
        // Maps the 1.5 to 10 elevation span onto 0.001 to 0.01 alpha per ms; above 10 the rate
        // becomes 0.1, a 10 ms fade.
        nightWeight =
            FloatUtils.mapRange(sunElevation.toFloat(), 1.5f, 10.0f, 0.001f, 0.01f)
        if (sunElevation > 10.0) {
            nightWeight = 0.1f
        }
        val nightViewInfo = findNightViewInfo()
        if (nightViewInfo != null && LandscapeViewInfo.ID_NIGHT == nightViewInfo.id) {
            // show night view
            val view2 = nightView
                ?: PhotoLandscapeView(landscape, nightViewInfo).apply {
                    init()
                    name = "view.night"
                    nightView = this
                }
            // While a preload is pending this call does nothing; nightPreloadListener calls back
            // here when it finishes.
            if (nightViewLoadTask == null) {
                nightViewLoadTask = view2.requestCompositePreloadTask()
                Log2.debug("nightViewLoadTask=" + nightViewLoadTask)
                val task = nightViewLoadTask
                // With no task returned, the fade starts only if the view already reports being
                // preloaded.
                if (task == null) {
                    if (!view2.isPreloaded) {
                        return
                    }
                    fadeTo(view2, if (nightViewInfo.manifest.entranceMode == 0) 1000L else 0L, true)
                    return
                }
                task.onFinishSignal.add(nightPreloadListener)
                if (!task.isStarted) {
                    task.start()
                }
                // The default view stays on screen while the night view loads.
                showView(view)
                return
            }
            return
        }
        // show normal view
        if (nightView != null) {
            fadeTo(nightView!!, 0L, false)
            return
        }
        showView(view)
    }

    /**
     * Re-evaluates the view on attach, but only once preload() has created the default view.
     */
    override fun doAttach() {
        super.doAttach()
        if (defaultView == null) return
        updateNightView()
    }

    /**
     * Tears down in order: any running fade together with the night view's layer entry, the night
     * view, its pending preload task, then the default view.
     */
    override fun doDispose() {
        if (fadingView != null) {
            removeNightView()
        }
        val view = nightView
        if (view != null) {
            if (!view.isDisposed) {
                view.dispose()
            }
            nightView = null
        }
        val task = nightViewLoadTask
        if (task != null) {
            task.cancel()
            nightViewLoadTask = null
        }
        val view2 = defaultView
        if (view2 != null) {
            if (!view2.isDisposed) {
                view2.dispose()
            }
            defaultView = null
        }
    }

    /**
     * Shows a placeholder until preload() supplies the photo views.
     */
    override fun doInit() {
        val landscape = landscape
        showView(PlaceholderLandscapeView(landscape))
    }

    /**
     * Re-evaluates only on a full change or an astro change, and not before preload() has run.
     */
    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        if (defaultView == null) return
        if (delta.allChanged || delta.delta?.astro == true) {
            updateNightView()
        }
    }

    /**
     * Builds the default view and, at low sun elevation, the night view, bundling their composite
     * preload tasks into one child task of landscapePreloadTask. The night view is shown at once
     * when built, otherwise the default view. Throws if the landscape info is missing or the
     * default view lacks a manifest.
     */
    fun preload(landscapePreloadTask: TaskBase) {
        val landscape = landscape
        val viewsPreloadTask = TaskBase()
        viewsPreloadTask.setName("viewsPreloadTask")
        viewsPreloadTask.onFinishSignal.add(ViewsPreloadListener(viewsPreloadTask, this))

        val info = landscape.info ?: error("Required value was null.")
        check(info.hasManifest)
        val defaultView = info.defaultView
        if (!defaultView.hasManifest) {
            ErrorReporter.setInt("viewCount", info.views.size)
            error("Manifest missing")
        }

        val view = PhotoLandscapeView(landscape, defaultView)
        view.name = "view.default"
        view.init()
        val preload = view.requestCompositePreloadTask()
        if (preload != null) {
            viewsPreloadTask.add(preload)
        }
        this.defaultView = view

        val nightViewInfo = findNightViewInfo()
        if (nightViewInfo != null && LandscapeViewInfo.ID_NIGHT == nightViewInfo.id) {
            val nightView = PhotoLandscapeView(landscape, nightViewInfo)
            this.nightView = nightView
            nightView.name = "view." + nightViewInfo.id
            nightView.init()
            val preload2 = nightView.requestCompositePreloadTask()
            if (preload2 != null) {
                viewsPreloadTask.add(preload2)
            }
            showView(nightView)
        } else {
            showView(view)
        }
        landscapePreloadTask.add(viewsPreloadTask)
    }

    /**
     * Calls updateNightView() once all view preloads succeed, skipping failed tasks and disposed
     * switchers; being nested rather than inner, it holds the switcher itself.
     */
    internal class ViewsPreloadListener(
        private val task: TaskBase,
        private val switcher: NightViewSwitcher
    ) : EventListener<Event> {
        override fun onEvent(value: Event?) {
            if (!task.isSuccess) {
                return
            }
            val switcher = switcher
            if (switcher.isDisposed) {
                return
            }
            switcher.updateNightView()
        }
    }

    /**
     * Per-tick fade step: it first counts down fadeTimeLeft, then moves targetAlpha by deltaMs
     * times nightWeight toward 1 or 0. Passing an end swaps the real views and removes the fade
     * display.
     */
    private inner class FadeTickListener : EventListener<Event> {
        override fun onEvent(value: Event?) {
            val viewsLayer = landscape.getViewsLayer()
            val sprite = fadeDisplay?.sprite ?: error("Required value was null.")
            val defaultView = defaultView ?: error("Required value was null.")
            val fadingView = fadingView ?: error("Required value was null.")
            val elapsed = context.renderer.ticker.deltaMs
            // The tick that uses up the delay does not advance alpha; alpha moves from the next
            // tick on.
            if (fadeTimeLeft != 0L) {
                fadeTimeLeft -= elapsed
                if (fadeTimeLeft < 0) {
                    fadeTimeLeft = 0L
                }
                return
            }

            // to night view
            var fadeFinished = true
            if (targetVisible) {
                // E.g. with nightWeight 0.01 and 16 ms ticks, alpha rises 0.16 per tick and passes
                // 1 on the seventh tick.
                targetAlpha = targetAlpha + elapsed * nightWeight

                // if finished
                if (targetAlpha > 1f) {
                    targetAlpha = 1f
                    val container = viewsLayer.container
                    val displayObject = fadingView.dob ?: error("Required value was null.")
                    container.addChild(displayObject)
                    viewsLayer.remove(defaultView)
                    showView(fadingView)
                } else {
                    fadeFinished = false
                }
            } else {
                targetAlpha = targetAlpha - elapsed * nightWeight

                // if finished
                if (targetAlpha < 0f) {
                    targetAlpha = 0f
                    viewsLayer.remove(fadingView)
                    showView(defaultView)
                } else {
                    fadeFinished = false
                }
            }

            // update fading
            sprite.setAlpha(targetAlpha)

            // remove fade display
            if (fadeFinished) {
                removeFadeDisplay()
            }
        }

    }

    companion object NightViewSwitcherCompanion
}
