/*
 * A surface view built from the activity's context, whose surface-created hook does nothing.
 */
package app.gl.view

import yo.app.MainActivity2
import yo.lib.gl.stage.YoGLSurfaceView

class AppGlSurfaceView(app: MainActivity2) : YoGLSurfaceView(app.context) {

    override fun doGlSurfaceCreated() {
    }
}
