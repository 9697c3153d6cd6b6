/*
 * Draws a snow layer as one mesh of square flake quads, each taking one of 16 horizontal texture
 * cells, scattered over a square sheet. Invalidation reaches the validator, whose callback builds
 * geometry only while the sheet is enabled and visible and only when no buffers exist.
 * clearBuffers forces a rebuild. Each frame, doRender tilts the sheet by wind and advances a clock
 * that stands still while not playing. It passes one scroll value and the color transform to the
 * shader.
 */
package app.precip

import app.bridge.BuildFlags
import app.bridge.Callback2
import core.Clock
import shading.ShaderFlags
import settings.AppSettings
import kotlin.math.floor
import particles.GL
import particles.TriangleMesh
import rand.Random2
import rs.lib.mp.color.ColorTransform
import rs.lib.mp.pixi.PixiTexture
import rs.lib.mp.thread.Validator as UpdateThread

class SnowSheet(texture: PixiTexture) : ParticleSheet(texture) {
    private var elapsedTime: Long = 0
    private var scrollOffset = 0f
    private var lastSpeed = 0f
    private var myVertices: FloatArray? = null
    private var myIndices: ShortArray? = null
    /**
     * Scales every flake's size; it stays 1 in this class.
     */
    private var mySizeFactor = 1f
    private val mesh = TriangleMesh()
    private var lastUpdateTime: Long = 0
    /**
     * Own visibility flag, seeded from the display object in init, that lets setVisible skip
     * repeated values.
     */
    private var isVisible = false

    private val updateThread = UpdateThread(object : Callback2 {
        override fun run() {
            if (true == this@SnowSheet.isEnabled() && true == this@SnowSheet.isVisible()) {
                buildGeometry()
            }
        }
    }, "SnowSheet")

    init {
        // The frame clock starts at construction, so the first playing frame counts the time since
        // then.
        lastUpdateTime = (Clock.nanoTime().toDouble() / BuildFlags.timeDivisor).toLong()
        myDpiScale = AppSettings.dpi / 160f
        // Seven floats per vertex: position (2), texture coordinates (2), then z, v and t (3).
        mesh.attributeSizes.add(2)
        mesh.attributeSizes.add(2)
        mesh.attributeSizes.add(3)
        isVisible = super.isVisible()
    }

    private fun buildGeometry() {
        if (getSize() == 0) return
        if (myVertices != null && myIndices != null) return

        val w = getSize().toFloat()
        val h = getSize().toFloat()
        var particleCount =
            Math.ceil(w * h * 0.005 * getDensity().toDouble() / (myDpiScale * myDpiScale)).toInt()
        particleCount = minOf(particleCount, MAX_PARTICLES)
        // Four vertices of seven floats per flake.
        val vertices = FloatArray(4 * particleCount * 7)
        var vi = 0
        var i = 0
        while (i < particleCount) {
            val rr = Random2
            val r = rr.nextFloat()
            val ww = 16f
            // One random r picks the texture cell, the size and u together, so a larger r means a
            // later cell, a bigger flake and a larger u. For example, r = 0.5 gives cell 8 (tu 0.5
            // to 0.5625) and a base size of 6 * 0.625 = 3.75, which becomes 5.75 at scale 1.
            val imgIndex = floor((r * ww).toDouble())
            val tu1 = imgIndex.toFloat() / ww
            val tu2 = tu1 + 1.0f / ww
            var size = (Math.ceil(8.0) - 2).toFloat() * (0.25f + 0.75f * r)
            // The base size ranges from 1.5 to 6 before scaling; the constant 2 is added after
            // scaling.
            size = 2 + size * myDpiScale * mySizeFactor
            // Travel distance is the sheet height plus the flake size, and v = u / (1000 t), with
            // u between 0.1 and 0.8.
            val t = h + size
            val u = 0.7f * r + 0.1f
            val v = 1 / (1000 * t / u)
            var z = rr.nextFloat()
            var s = rr.nextFloat() * w - w / 2
            // Square quad with its top-left corner at (s, 0); all four corners share z, v and t.
            vertices[vi++] = s // x
            vertices[vi++] = 0f // y
            vertices[vi++] = tu1 // tu
            vertices[vi++] = 0f // tv
            vertices[vi++] = z
            vertices[vi++] = v
            vertices[vi++] = t
            vertices[vi++] = s + size
            vertices[vi++] = 0f
            vertices[vi++] = tu2
            vertices[vi++] = 0f
            vertices[vi++] = z
            vertices[vi++] = v
            vertices[vi++] = t
            vertices[vi++] = s
            vertices[vi++] = 0f + size
            vertices[vi++] = tu1
            vertices[vi++] = 1f
            vertices[vi++] = z
            vertices[vi++] = v
            vertices[vi++] = t
            vertices[vi++] = s + size
            vertices[vi++] = 0f + size
            vertices[vi++] = tu2
            vertices[vi++] = 1f
            vertices[vi++] = z
            vertices[vi++] = v
            vertices[vi++] = t
            i++
        }
        var si = 0
        vi = 0
        val indices = ShortArray(particleCount * 6)
        i = 0
        while (i < particleCount) {
            // Two triangles per flake, (0,1,2) and (1,3,2), offset by four vertices each.
            indices[si] = vi.toShort()
            indices[si + 1] = (vi + 1).toShort()
            indices[si + 2] = (vi + 2).toShort()
            indices[si + 3] = (vi + 1).toShort()
            indices[si + 4] = (vi + 3).toShort()
            indices[si + 5] = (vi + 2).toShort()
            i++
            vi += 4
            si += 6
        }
        myIndices = indices
        myVertices = vertices
    }

    override fun doDispose() {
        if (this.isGlInitialized) {
            mesh.dispose()
        }
        this.setEnabled(false)
        updateThread.cancel()
        updateThread.dispose()
        super.doDispose()
    }

    override fun doInit() {
        createProgramAndUpload()
        // Unlike clearBuffers, this keeps any existing geometry and only requests a build.
        invalidate()
    }

    private fun createProgramAndUpload() {
        shader =
            renderer.shaderFactory.acquire(renderer, "shaders/snow_sheet.glsl", ShaderFlags.defaultFlags())
    }

    override fun doRender(transform: FloatArray) {
        val vertices = myVertices
        val indices = myIndices
        if (vertices == null || indices == null) return
        if (!texture.hasGlTexture()) return

        texture.bind(0)
        val shader = checkNotNull(shader)
        shader.bind()
        shader.setMatrixUniform("uMVMatrix", transform, 1)
        val gl = GL
        gl.setProgram(gl.getProgram())
        gl.setBlendFunc(gl.getBlendSrc(), gl.getBlendDst())
        val snowIntencity = 40
        // With wind 5 at scale 1 the drift is 200 against a fall of 112. That gives a speed near
        // 229 and a tilt of atan2(-200, 112), about -1.06 rad, so snow tilts far more than rain
        // for the same wind.
        val snowDirection: Float = this.wind * snowIntencity * myDpiScale
        val vg: Float = 112 * myDpiScale
        val speed: Float = Math.sqrt((snowDirection * snowDirection + vg * vg).toDouble()).toFloat()
        setRotation(Math.atan2(-snowDirection.toDouble(), vg.toDouble()).toFloat())
        var t: Long = (Clock.nanoTime().toDouble() / BuildFlags.timeDivisor).toLong()
        // Paused rendering pins the clock, so frameTime is zero and the flakes stay still.
        if (!isPlay) t = lastUpdateTime
        val frameTime = (t - lastUpdateTime).toInt()
        lastUpdateTime = t
        elapsedTime += frameTime.toLong()
        // if wind speed changes, accumulated difference is added to the scrollOffset
        // so ordinary calculations are still working
        if (lastSpeed != speed) {
            // elapsedTime * speed - scrollOffset keeps the same value at the moment the speed
            // changes, so flakes don't jump when the wind shifts.
            scrollOffset += elapsedTime * (speed - lastSpeed)
            lastSpeed = speed
        }
        shader.setFloat("uConstant", (elapsedTime * speed - scrollOffset))
        // Without a color transform, a fresh default one is used; its first four values go to
        // uColor.
        val color = colorTransform ?: ColorTransform.create()
        shader.setVec2Uniform("uColor", floatArrayOf(color[0], color[1], color[2], color[3]), 1)
        mesh.draw(vertices, indices, gl.getMaxAttributes())
    }

    override fun onInvalidate() {
        updateThread.invalidate()
    }

    /**
     * Drops the geometry so the next validator run rebuilds it for the new size or density.
     */
    override fun clearBuffers() {
        myVertices = null
        myIndices = null
        updateThread.invalidate()
    }

    override fun isVisible(): Boolean {
        return super.isVisible()
    }

    /**
     * Showing requests geometry, because the validator callback skips building while the sheet is
     * hidden. Hiding keeps the buffers.
     */
    override fun setVisible(value: Boolean) {
        if (isVisible == value) return
        isVisible = value
        super.setVisible(value)
        if (value) invalidate()
    }
}
