/*
 * Base wallpaper service whose engine renders through a GLSurfaceView drawing into the wallpaper's
 * surface. A subclass sets the EGL version and context preservation after onCreate, then sets the
 * renderer. From then on, visibility changes pause or resume the view and call the onPaused and
 * onResumed hooks. onDestroy detaches the view, which stops its render thread.
 */
package app.talbera

import android.content.Context
import android.opengl.GLSurfaceView
import android.service.wallpaper.WallpaperService
import android.view.SurfaceHolder

abstract class TalbeRaService : WallpaperService() {

    abstract inner class GlEngine : Engine() {

        lateinit var glSurfaceView: GlSurfaceView
        /**
         * Visibility changes are ignored until setRenderer has run, because the view has no render
         * thread before that.
         */
        private var rendererSet = false

        protected open fun onPaused() {}

        protected open fun onResumed() {}

        /**
         * This and setPreserveContextOnPause must come after onCreate and before setRenderer.
         */
        protected fun setEglContextVersion(version: Int) {
            glSurfaceView.setEGLContextClientVersion(version)
        }

        protected fun setPreserveContextOnPause(preserve: Boolean) {
            glSurfaceView.preserveEGLContextOnPause = preserve
        }

        protected fun setRenderer(renderer: GLSurfaceView.Renderer) {
            glSurfaceView.setRenderer(renderer)
            rendererSet = true
        }

        override fun onCreate(surfaceHolder: SurfaceHolder) {
            super.onCreate(surfaceHolder)
            // The view exists only from here on, so the configuration setters must not be called
            // earlier.
            glSurfaceView = GlSurfaceView(this@TalbeRaService)
        }

        override fun onDestroy() {
            super.onDestroy()
            glSurfaceView.detachFromWindow()
        }

        override fun onVisibilityChanged(visible: Boolean) {
            super.onVisibilityChanged(visible)
            if (rendererSet) {
                if (visible) {
                    glSurfaceView.onResume()
                    onResumed()
                } else {
                    glSurfaceView.onPause()
                    onPaused()
                }
            }
        }

        // Draws into the engine's surface instead of one of its own
        inner class GlSurfaceView(context: Context) : GLSurfaceView(context) {
            fun detachFromWindow() {
                // Exposes the protected detach callback, which GLSurfaceView uses to shut down its
                // render thread.
                super.onDetachedFromWindow()
            }

            /**
             * The view's surface callbacks and EGL window surface come from the wallpaper engine's
             * holder.
             */
            override fun getHolder(): SurfaceHolder {
                return surfaceHolder
            }
        }
    }
}
