/*
 * Renders a field of blinking stars as textured quads in one triangle mesh drawn with the star
 * sheet shader. Validation appends quads for the rows between top and bottom, then moves top down
 * to bottom, so later passes add stars only for newly exposed rows; clearGeometry drops all of
 * them. Geometry is built only while the field is enabled and visible, and setVisible invalidates
 * on a change, so showing the field triggers a build. Each render passes a wrapped clock time so
 * the shader can animate blinking from each star's period and offset.
 */
package app.landscape.sky

import app.bridge.BuildFlags
import core.Clock
import particles.GL
import particles.TriangleMesh
import rand.Random2
import rs.lib.mp.pixi.PixiTexture
import settings.AppSettings
import kotlin.math.ceil
import kotlin.math.floor

class StarField(texture: PixiTexture) : StarBase(texture) {
    private var scale: Float = 1f
    private var geometryReady: Boolean = false
    private var vertices: FloatArray? = null
    private var indices: ShortArray? = null
    private val buffer = TriangleMesh()

    init {
        // Star density is normalised to 560 dpi. A larger scale gives fewer stars, because the
        // count divides by its square.
        scale = AppSettings.dpi / 560f
        // position (2), texture coordinates (2), blink offset, blink period, brightness
        buffer.attributeSizes.add(2)
        // The five sizes sum to 7 floats per vertex, matching the stride used when filling and
        // indexing the vertices.
        buffer.attributeSizes.add(2)
        buffer.attributeSizes.add(1)
        buffer.attributeSizes.add(1)
        buffer.attributeSizes.add(1)
    }

    private fun createProgramAndUpload() {
        shader = renderer.shaderFactory.acquire(renderer, "shaders/star_sheet.glsl")
    }

    private fun rebuildGeometry() {
        // Nothing is built before the field has a pixel width, or when no rows remain between top
        // and bottom.
        if (pixelWidth == 0) return
        val rows = bottom - top
        val area = pixelWidth * rows
        if (area <= 0) return

        // For example, 1000 px wide, 500 new rows, density 1 and scale 1 give ceil(500000 * 0.002)
        // = 1000 stars.
        val count: Int = ceil(area * 0.002 * density.toDouble() / (scale * scale).toDouble()).toInt()
        if (count == 0) return

        // Each star is 4 vertices of 7 floats (28) and two triangles of 3 indices (6).
        val newVertices = FloatArray(count * 28)
        val newIndices = ShortArray(count * 6)
        var vertIndex = 0
        for (i in 0..<count) {
            val ux = floor(Random2.nextFloat() * pixelWidth).toInt().toFloat()
            // New stars get y values from -top down to -(top + rows - 1).
            val uy = (-top - floor(Random2.nextFloat() * rows).toInt()).toFloat()
            val phase = Random2.nextFloat()
            var th = Random2.nextFloat()
            val r = 15f
            // The blink period in ms runs from 15000 to under 30000. The offset is a random
            // fraction of that period, taken from th before th is reused for brightness.
            val period = ((phase * r + r) * 1000f).toInt().toFloat()
            val offset = th * period
            // The quad side is from 0.5 to under 1.49 px.
            val size = (Random2.nextFloat() * 0.99f + 0.5f)
            // About 5 percent of stars get full brightness 1; the rest get 0.3 to under 1.0.
            if (th < 0.95f) th = Random2.nextFloat() * 0.7f + 0.3f else th = 1f

            // Corners go (0,0), (1,0), (0,1), (1,1) in texture coordinates, and every corner
            // carries the same offset, period and brightness.
            newVertices[vertIndex++] = ux
            newVertices[vertIndex++] = uy
            newVertices[vertIndex++] = 0f
            newVertices[vertIndex++] = 0f
            newVertices[vertIndex++] = offset
            newVertices[vertIndex++] = period
            newVertices[vertIndex++] = th
            newVertices[vertIndex++] = ux + size
            newVertices[vertIndex++] = uy
            newVertices[vertIndex++] = 1f
            newVertices[vertIndex++] = 0f
            newVertices[vertIndex++] = offset
            newVertices[vertIndex++] = period
            newVertices[vertIndex++] = th
            newVertices[vertIndex++] = ux
            newVertices[vertIndex++] = uy + size
            newVertices[vertIndex++] = 0f
            newVertices[vertIndex++] = 1f
            newVertices[vertIndex++] = offset
            newVertices[vertIndex++] = period
            newVertices[vertIndex++] = th
            newVertices[vertIndex++] = ux + size
            newVertices[vertIndex++] = uy + size
            newVertices[vertIndex++] = 1f
            newVertices[vertIndex++] = 1f
            newVertices[vertIndex++] = offset
            newVertices[vertIndex++] = period
            newVertices[vertIndex++] = th
        }

        var indIndex = 0
        // New indices continue after the vertices already stored, because the new vertices are
        // appended to them.
        var baseIndex: Short = vertices?.size?.div(7)?.toShort() ?: 0
        for (i in 0..<count) {
            // Each quad is two triangles, over corners 0,1,2 and 1,3,2.
            newIndices[indIndex++] = baseIndex
            newIndices[indIndex++] = (baseIndex + 1).toShort()
            newIndices[indIndex++] = (baseIndex + 2).toShort()
            newIndices[indIndex++] = (baseIndex + 1).toShort()
            newIndices[indIndex++] = (baseIndex + 3).toShort()
            newIndices[indIndex++] = (baseIndex + 2).toShort()
            baseIndex = (baseIndex + 4).toShort()
        }

        vertices = if (vertices != null) vertices!! + newVertices else newVertices
        indices = if (indices != null) indices!! + newIndices else newIndices

        // Marks the covered rows as done, so the next validation fills only rows beyond the new
        // top.
        top += rows
        geometryReady = true
    }

    override fun doDispose() {
        // GL resources are freed only if GL was initialised; the CPU side is released either way.
        if (isGlInitialized) {
            buffer.dispose()
        }
        buffer.release()
        clearGeometry()
        super.doDispose()
    }

    override fun doInit() {
        createProgramAndUpload()

        // Force re-geometry
        invalidate()
    }

    override fun doRender(transform: FloatArray) {
        val verts = vertices ?: return
        // Indices are set and cleared together with vertices, so they exist whenever vertices do.
        val inds = checkNotNull(indices)
        if (!texture.hasGlTexture()) return

        texture.bind(0)
        val program = checkNotNull(shader)
        program.bind()
        program.setMatrixUniform("uMVMatrix", transform, 1)

        val gl = GL
        gl.setArrayBuffer(gl.arrayBuffer())
        gl.setDepth(gl.depth, gl.cull)

        // Time is divided by the build time scale and wraps every hour (3600000 ms). This keeps
        // the value small enough for a float to hold whole milliseconds.
        val time: Long = (Clock.now().toDouble() / BuildFlags.timeScale.toDouble()).toLong()
        program.setFloat("uTime", (time % 3600000L).toFloat())
        program.setFloat("uBlinkPeriod", 1000f)
        program.setFloat("uAlpha", alpha)

        buffer.draw(verts, inds, GL.TRIANGLES)
    }

    override fun doValidate() {
        // Geometry is skipped for a hidden or disabled field and is built later, once the field
        // becomes visible.
        if (isEnabled && isVisible) {
            rebuildGeometry()
        }
    }

    override fun clearGeometry() {
        vertices = null
        indices = null
    }

    override fun setVisible(value: Boolean) {
        val changed = isVisible != value
        super.setVisible(value)
        // Invalidates only on a real change, so showing the field again triggers validation and a
        // rebuild.
        if (changed) invalidate()
    }


    companion object
}
