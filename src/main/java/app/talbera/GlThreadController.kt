/*
 * Makes work posted to this controller run on the render thread of the given view, through
 * GLSurfaceView.queueEvent.
 */
package app.talbera

import android.opengl.GLSurfaceView
import app.bridge.Callback2
import rs.lib.mp.thread.ThreadController

class GlThreadController(private val view: GLSurfaceView) : ThreadController() {

    override fun queueRunnable(runnable: Callback2) {
        view.queueEvent { runnable.run() }
    }

    override fun queueLambda(lambda: () -> Unit) {
        view.queueEvent { lambda() }
    }
}
