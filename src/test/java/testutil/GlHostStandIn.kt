package testutil

import android.opengl.GLSurfaceView
import android.view.View
import android.view.ViewGroup
import java.lang.reflect.Proxy
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

/**
 * Stand-in for the device's GL surface: Robolectric's GLSurfaceView runs its GL thread but never
 * gets a surface, so nothing calls the renderer. This plays the surface's part on that thread:
 * created and sized once, then one frame per [frame] call; GL calls themselves go to the
 * engine's GL stand-in and draw nothing.
 */
class GlHostStandIn(val view: GLSurfaceView) {
    private val renderer = GLSurfaceView::class.java.getDeclaredField("mRenderer")
        .apply { isAccessible = true }.get(view) as GLSurfaceView.Renderer
    private val gl = Proxy.newProxyInstance(GL10::class.java.classLoader, arrayOf(GL10::class.java)) { _, _, _ -> null } as GL10

    fun create(width: Int, height: Int) {
        view.queueEvent {
            renderer.onSurfaceCreated(gl, object : EGLConfig() {})
            renderer.onSurfaceChanged(gl, width, height)
        }
    }

    fun frame() {
        view.queueEvent { renderer.onDrawFrame(gl) }
    }

    companion object {
        /** The GL surface views under [root]. */
        fun find(root: View): List<GLSurfaceView> = when (root) {
            is GLSurfaceView -> listOf(root)
            is ViewGroup -> (0 until root.childCount).flatMap { find(root.getChildAt(it)) }
            else -> emptyList()
        }
    }
}
