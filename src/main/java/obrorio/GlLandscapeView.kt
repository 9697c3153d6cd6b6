package obrorio

import android.content.Context
import yo.lib.gl.stage.YoGLSurfaceView

/** The GL surface the photo editor's preview draws its sky (a landscape host) into. */
class GlLandscapeView(context: Context?) : YoGLSurfaceView(checkNotNull(context)) {
    override fun doGlSurfaceCreated() {
    }

    /** Frees the renderer and its scene; the view is not drawn again. */
    fun release() {
        dispose()
    }
}
