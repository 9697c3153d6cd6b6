/*
 * Ties the landscape shown by a LandscapeHost to app state: the landscape's state signal, general
 * options, remote config and the view's tilt for parallax. attachLandscape must run first because
 * it subscribes listeners, schedules settings and posts the open notification. detachLandscape
 * marks the controller disposed and unsubscribes. Settings are read on the calling thread and
 * written into the host context on the host's thread through postSync. Parallax updates run on the
 * renderer thread after each signal from the landscape view.
 */
package yo.lib.mp.gl.landscape.core

import landscape2.LandscapeContext
import sensor.AccelerometerController
import app.bridge.Callback2
import app.bridge.ErrorReporter
import core.Log
import platform.Platform
import rs.lib.mp.thread.ThreadController
import rs.lib.mp.event.EventListener
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.options.GeneralOptions

abstract class LandscapeController(val host: LandscapeHost, val context: LandscapeContext) {
    private var landscape: Landscape? = null
    private var started = false
    /**
     * Counts pause() calls minus resume() calls, even before attach. Content plays only while the
     * count is zero or below, so two pauses need two resumes.
     */
    private var pauseCount = 0
    /**
     * Set by detachLandscape. Posted work and the options listener check it and then do nothing.
     */
    protected var disposed = false
    val stateManager = ActionHolder()

    private val hostEventListener = object : EventListener<Any?> {
        override fun onEvent(event: Any?) {
            val e = event as LandscapeHostEvent
            checkNotNull(e)
            Log.info("onLandscapeHostEvent(), e.type=" + e.type)
        }
    }

    private val optionsListener = object : EventListener<Any?> {
        override fun onEvent(event: Any?) {
            if (disposed) return
            applySettings()
        }
    }

    private val renderListener = object : EventListener<Any?> {
        override fun onEvent(event: Any?) {
            // Each view signal schedules one parallax update on the renderer's thread controller.
            host.context.renderer.threadController.post {
                updateParallax()
            }
        }
    }

    private val landscapeListener = object : EventListener<Any?> {
        override fun onEvent(event: Any?) {
            // Moves the state listener from the previous landscape to the host's new one, so only
            // the current landscape reports to it.
            landscape?.stateSignal?.remove2(hostEventListener)
            landscape = host.landscape
            landscape?.stateSignal?.add2(hostEventListener)
            notifyLandscapeOpened()
        }
    }

    private fun notifyLandscapeOpened() {
        onPrepare()
        val landscapeId = host.landscape.requireLandscapeInfo().id
        // The id is read now, while the catalogue lookup and the open counter update run later on
        // the platform thread, unless the controller is disposed by then.
        Platform.threadController.post {
            if (disposed) return@post
            val landscapeInfo = LandscapeInfoCollection.get(landscapeId)
            if (landscapeInfo == null) {
                ErrorReporter.put("landscapeId", landscapeId)
                Log.warning("landscapeOpened(), landscapeInfo not found, skipped")
                return@post
            }
            // The counter is raised before the subclass hook runs, and the entry is applied after
            // it.
            landscapeInfo.openCounter++
            onLandscapeOpened(landscapeId)
            landscapeInfo.apply()
        }
    }

    protected open fun onPrepare() {
    }

    protected open fun onLandscapeOpened(landscapeId: String) {
    }

    abstract protected fun getLandscapeView(): AccelerometerController?

    private fun applySettings() {
        val remoteConfig = YoModel.remoteConfig
        val options = GeneralOptions
        val haveFun = options.haveFun.isEnabled
        // Magic parallax needs both the remote flag and the user option to animate photo
        // landscapes.
        val magicParallax = remoteConfig.getBoolean("photo_landscape_magic_parallax") && options.toAnimatePhotoLandscapes
        val medMaskPercent = remoteConfig.getLongParameter("med_mask_percent").toInt()
        prepareSettings()
        // The values above are captured first, so the host thread only stores them. The call
        // returns once they are stored, or once the host thread controller is disposed.
        postSync(host.threadController, object : Callback2 {
            override fun run() {
                val context = host.context
                context.setFunEnabled(haveFun)
                context.setMagicParallax(magicParallax)
                context.medMaskPercent = medMaskPercent
            }
        })
    }

    abstract protected fun prepareSettings()

    /**
     * Runs the callback on the controller's thread and returns once it has run.
     */
    private fun postSync(threadController: ThreadController, callback: Callback2) {
        // Running inline on the target thread avoids posting and then blocking the very thread
        // that must run the callback.
        if (threadController.isCurrentThread()) {
            callback.run()
            return
        }
        // A disposed controller (its window is gone) drops what is posted: nothing to wait for.
        if (threadController.isDisposed) return
        val done = java.util.concurrent.CountDownLatch(1)
        threadController.post {
            try {
                callback.run()
            } finally {
                done.countDown()
            }
        }
        // A dispose after the post drops the callback too: the wait ends once it is disposed.
        while (!done.await(100, java.util.concurrent.TimeUnit.MILLISECONDS)) {
            if (threadController.isDisposed) return
        }
    }

    private fun updateParallax() {
        // The view must exist here; the render listener is only added when it was found.
        val landscapeView: AccelerometerController = checkNotNull(getLandscapeView())
        val tiltVector = landscapeView.getTiltVector()
        // With parallax off, the offset is reset to zero even while paused. With it on, tilt is
        // applied only while content plays.
        if (!host.context.isParallaxEnabled()) {
            setParallaxOffset(0.0f, 0.0f)
        } else {
            if (!host.isContentPlay()) return
            setParallaxOffset(tiltVector.x, tiltVector.y)
        }
    }

    private fun setParallaxOffset(x: Float, y: Float) {
        val view = host.landscape.requiredView
        // A view with no land width yet is skipped, and a frozen view keeps its current tilt.
        if (view.landWidth == 0) return
        if (!view.isFrozen) {
            view.setTilt(x, y)
        }
    }

    open fun attachLandscape(landscape: Landscape) {
        started = true
        val app = checkNotNull(context.platform.app)
        val skin = checkNotNull(app.settings.skinRegistry)
        context.skinWidth = skin.width
        context.skinHeight = skin.height
        host.landscape = landscape
        host.changeDispatcher.add2(landscapeListener)
        // Pauses made before attach take effect: one earlier pause() leaves pauseCount at 1, so
        // content starts stopped.
        host.setContentPlay(pauseCount <= 0)
        Platform.threadController.post {
            val landscapeView = getLandscapeView()
            if (landscapeView != null) {
                updateParallax()
                landscapeView.signal.add2(renderListener)
            }
        }
        // Settings are applied once here, and later on every options change.
        Platform.threadController.post {
            if (disposed) return@post
            applySettings()
            YoModel.options.onChange.add2(optionsListener)
        }
        this.landscape = host.landscape
        this.landscape?.stateSignal?.add2(hostEventListener)
        notifyLandscapeOpened()
    }

    open fun detachLandscape() {
        disposed = true
        // Listeners are only added by attachLandscape, so they are removed only when it ran.
        if (started) {
            host.changeDispatcher.remove2(landscapeListener)
            Platform.threadController.post {
                val landscapeView = getLandscapeView()
                if (landscapeView != null) {
                    val signal = landscapeView.signal
                    signal?.remove2(renderListener)
                }
            }
            val model = YoModel
            if (model.options.onChange.hasListener(optionsListener)) {
                model.options.onChange.remove2(optionsListener)
            }
        }
        landscape?.stateSignal?.remove2(hostEventListener)
        landscape = null
    }
    
    fun resume() {
        pauseCount--
        if (!started) return
        Log.info("releasePause(), host=$host")
        // The host thread controller is unpaused on every resume, while content play waits for the
        // count to reach zero.
        host.threadController.setPaused(false)
        if (pauseCount <= 0) host.setContentPlay(true)
}

    fun pause() {
        pauseCount++
        if (!started) return
        if (pauseCount > 0) host.setContentPlay(false)
    }

}
