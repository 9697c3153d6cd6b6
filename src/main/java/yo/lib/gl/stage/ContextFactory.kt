/*
 * Supplies EGL contexts to a GLSurfaceView, which YoGLSurfaceView sets up through
 * setEGLContextFactory; each context is created without a shared context.
 */
package yo.lib.gl.stage

import android.opengl.GLSurfaceView
import javax.microedition.khronos.egl.EGL10
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.egl.EGLContext
import javax.microedition.khronos.egl.EGLDisplay

/**
 * Creates an OpenGL ES 3 context and falls back to an ES 2 context when that fails.
 */
internal class ContextFactory : GLSurfaceView.EGLContextFactory {
    override fun createContext(
        egl: EGL10, display: EGLDisplay,
        eglConfig: EGLConfig
    ): EGLContext {
        val noContext = EGL10.EGL_NO_CONTEXT
        // The attribute list holds key/value pairs ended by EGL_NONE, and the two attempts differ
        // only in the version value.
        var context = egl.eglCreateContext(
            display, eglConfig, noContext,
            intArrayOf(0x3098, 3, EGL10.EGL_NONE)
        )
        // eglGetError reports the last EGL call, which here is the first create; the second result
        // is returned without a check.
        if (egl.eglGetError() != EGL10.EGL_SUCCESS)
            context = egl.eglCreateContext(
                display, eglConfig, noContext,
                intArrayOf(0x3098, 2, EGL10.EGL_NONE)
            )
        return context
    }

    override fun destroyContext(egl: EGL10, display: EGLDisplay, context: EGLContext) {
        egl.eglDestroyContext(display, context)
    }
}
