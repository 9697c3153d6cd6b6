/*
 * Wraps an EGL context and reports whether the calling thread currently has no EGL context bound.
 */
package particles

import android.opengl.EGL14
import android.opengl.EGLContext

class EglContextHolder (private val native: EGLContext) {
    fun isNoContextCurrent(): Boolean {
        return EGL14.eglGetCurrentContext() == EGL14.EGL_NO_CONTEXT
    }
}
