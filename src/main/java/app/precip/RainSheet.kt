/*
 * Draws a rain layer as one mesh of streak quads, scattered at random over a square sheet.
 * clearBuffers and onInvalidate call invalidate on the validator, whose callback runs
 * buildGeometry only while the sheet is enabled and visible. buildGeometry does nothing while
 * buffers exist, so new streaks appear only after size or density changes clear them. Each frame,
 * doRender derives fall speed and tilt from wind and advances a clock that stops while not
 * playing. It hands the shader one scroll value, so streaks move without the buffers being
 * rewritten.
 */
package app.precip

import app.bridge.BuildFlags
import app.bridge.Callback2
import core.Clock
import app.bridge.ErrorReporter
import shading.ShaderFlags
import settings.AppSettings
import particles.GL
import particles.TriangleMesh
import rand.Random2
import rs.lib.mp.pixi.MutablePoint
import rs.lib.mp.pixi.PixiTexture
import rs.lib.mp.thread.Validator as UpdateThread

class RainSheet(texture: PixiTexture) : ParticleSheet(texture = texture) {
    /**
     * Play time in clock units divided by timeDivisor; reset to zero past 2^28 - 1.
     */
    private var elapsedTime: Long = 0
    /**
     * Correction subtracted from elapsedTime * speed so that a speed change doesn't make the
     * scroll value jump.
     */
    private var scrollOffset = 0f
    private var lastSpeed = 0f
    private var lastFrameTime: Long = 0
    private var myVertices: FloatArray? = null
    private var myIndices: ShortArray? = null
    private val mesh = TriangleMesh()

    private val updateThread = UpdateThread(object : Callback2 {
        override fun run() {
            if (this@RainSheet.isEnabled() && this@RainSheet.isVisible()) {
                buildGeometry()
            }
        }
    }, "RainSheet")

    init {
        myDpiScale = AppSettings.dpi / 160f
        // Six attributes per vertex: position (2), texture coordinates (2), then four single
        // floats. That is eight floats, matching the eight values written per vertex in
        // buildGeometry.
        var attributes = mesh.attributeSizes
        attributes.add(2)
        attributes = mesh.attributeSizes
        attributes.add(2)
        attributes = mesh.attributeSizes
        attributes.add(1)
        attributes = mesh.attributeSizes
        attributes.add(1)
        attributes = mesh.attributeSizes
        attributes.add(1)
        attributes = mesh.attributeSizes
        attributes.add(1)
    }

    private fun createProgramAndUpload() {
        shader = renderer.shaderFactory.acquire(renderer, "shaders/rain_sheet.glsl", ShaderFlags.defaultFlags())
    }

    private fun buildGeometry() {
        // A zero size yields no geometry. Existing buffers are kept until clearBuffers drops them.
        if (getSize() == 0) return
        if (myVertices != null && myIndices != null) return
        val w = getSize().toFloat()
        val h = getSize().toFloat()
        // rain density factor
        val k = 3

        // The count grows with sheet area and density and falls with the square of the DPI scale.
        // A 500 sheet at density 1 gives ceil(500*500*0.006) = 1500, and at scale 2 (320 dpi) 1500
        // / 4 = 375 streaks.
        val d = Math.ceil((w * h * 0.001f * k * 2 * getDensity()).toDouble())
        var n = (d / (myDpiScale * myDpiScale)).toInt()
        val maxCount = 50000
        // Counts above 50000 are reported with their inputs and then cut. The next cut, to
        // MAX_PARTICLES (16384), keeps every index within a 16-bit short.
        if (n > maxCount) {
            ErrorReporter.putFloat("width", w)
            ErrorReporter.putFloat("height", h)
            ErrorReporter.putFloat("myDpiScale", myDpiScale)
            ErrorReporter.putFloat("myDensity", getDensity())
            ErrorReporter.putInt("n", n)
            ErrorReporter.report(IllegalStateException("Too many rain particles"))
            n = maxCount
        }
        n = minOf(n, MAX_PARTICLES)
        // Streak size in pixels: at scale 1, about 1.67 wide and 23.3 tall.
        val myRainParticleWidth: Float = 5 * myDpiScale / k
        val myRainParticleHeight: Float = 70 * myDpiScale / k
        val myVa = MutablePoint(-myRainParticleWidth / 2, 0f)
        val myVb = MutablePoint(myRainParticleWidth / 2, 0f)
        val myVc = MutablePoint(-myRainParticleWidth / 2, myRainParticleHeight)
        val myVd = MutablePoint(myRainParticleWidth / 2, myRainParticleHeight)
        val magnificationFactor = 1f
        val myDrawWidth = (myRainParticleWidth * magnificationFactor).toInt()
        // Fraction of the texture width each streak samples. At scale 3 the width is 5, rounded up
        // to 8, giving 0.625; at scale 1 the width truncates to 1 and the fraction is 1.
        val myDpo = myDrawWidth.toFloat() / nextPowerOfTwo(myDrawWidth) / magnificationFactor

        try {
            // Four vertices of eight floats per streak.
            val vertices = FloatArray(n * 32)

            var j = 0
            var i = 0
            while (i < n) {
                val rr = Random2
                val z = rr.nextFloat()
                val tu1 = 0.0f * myDpo
                val tu2 = tu1 + myDpo
                // Each streak gets a random x centered on 0 and a travel distance t of sheet
                // height plus streak length. It also gets a random u, v = (2 + 2z) / (1000 t) from
                // a random depth z, and an alpha between 0.75 and 1.
                val s = rr.nextFloat() * w - w / 2
                val t = h + myRainParticleHeight
                val u = rr.nextFloat()
                val v = 1 / (1000 * t / (2 + 2 * z))
                var alpha = rr.nextFloat()
                alpha = (0.75 + 0.25 * alpha).toFloat()
                vertices[j++] = s + myVa.x
                vertices[j++] = 0f + myVa.y
                vertices[j++] = tu1
                vertices[j++] = 0f
                vertices[j++] = u
                vertices[j++] = v
                vertices[j++] = t
                // The top two corners carry half the alpha and the bottom two the full alpha, so
                // each streak fades toward its top.
                vertices[j++] = 0.5f * alpha
                vertices[j++] = s + myVb.x
                vertices[j++] = 0f + myVb.y
                vertices[j++] = tu2
                vertices[j++] = 0f
                vertices[j++] = u
                vertices[j++] = v
                vertices[j++] = t
                vertices[j++] = 0.5f * alpha
                vertices[j++] = s + myVc.x
                vertices[j++] = 0f + myVc.y
                vertices[j++] = tu1
                vertices[j++] = 1f
                vertices[j++] = u
                vertices[j++] = v
                vertices[j++] = t
                vertices[j++] = alpha
                vertices[j++] = s + myVd.x
                vertices[j++] = 0f + myVd.y
                vertices[j++] = tu2
                vertices[j++] = 1f
                vertices[j++] = u
                vertices[j++] = v
                vertices[j++] = t
                vertices[j++] = alpha
                i++
            }

            val indices = ShortArray(n * 6)
            var vi = 0
            i = 0
            while (i < n) {
                // Two triangles per quad, (0,1,2) and (1,3,2), with indices offset by four per
                // streak.
                indices[vi] = (i * 4).toShort()
                indices[vi + 1] = (i * 4 + 1).toShort()
                indices[vi + 2] = (i * 4 + 2).toShort()
                indices[vi + 3] = (i * 4 + 1).toShort()
                indices[vi + 4] = (i * 4 + 3).toShort()
                indices[vi + 5] = (i * 4 + 2).toShort()
                i++
                vi += 6
            }
            // Assigned only after both arrays are complete; doRender draws nothing until both
            // exist.
            myIndices = indices
            myVertices = vertices
        } catch (x: Exception) {
            // The count is logged and the exception still propagates.
            ErrorReporter.logInt("n", n)
            throw x
        }
    }

    override fun doDispose() {
        // The mesh is freed only if GL was set up. Disabling and cancelling the validator stops
        // further builds.
        if (isGlInitialized) {
            mesh.dispose()
        }
        setEnabled(false)
        updateThread.cancel()
        updateThread.dispose()
        super.doDispose()
    }

    override fun doInit() {
        // Starting the frame clock here keeps the first render from counting all the time before
        // init.
        lastFrameTime = (Clock.nanoTime().toDouble() / BuildFlags.timeDivisor).toLong()
        createProgramAndUpload()
        // Drops any geometry and requests a rebuild now that the shader exists.
        clearBuffers()
    }

    override fun doRender(transform: FloatArray) {
        if (!isVisible()) return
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
        // Horizontal drift comes from wind, and fall speed is fixed; both scale with DPI and are
        // divided by 3. With wind 5 at scale 1 that is about 116.7 and 303.3, giving a speed near
        // 325 and a tilt of atan2(-116.7, 303.3), about -0.37 rad.
        val rainDirection: Float = wind * 70f * myDpiScale
        val vg: Float = 910 * myDpiScale
        val ns = 3
        val t1 = rainDirection / ns
        val t2 = vg / ns
        val speed: Float = Math.sqrt((t1 * t1 + t2 * t2).toDouble()).toFloat()
        setRotation(Math.atan2(-t1.toDouble(), t2.toDouble()).toFloat())
        var t: Long = (Clock.nanoTime().toDouble() / BuildFlags.timeDivisor).toLong()
        // While paused the clock is pinned, so frameTime is zero and the streaks hold still.
        if (!isPlay) t = lastFrameTime

        val frameTime = (t - lastFrameTime).toInt()
        lastFrameTime = t
        if (elapsedTime < 0) elapsedTime = 0
        elapsedTime += frameTime
        if (elapsedTime > (1L shl 28) - 1) {
            elapsedTime = 0
        }

        // if rain speed changes, accumulated difference is added to the scrollOffset
        // so ordinary calculations are still working
        if (lastSpeed != speed) {
            // For example, at elapsed 1000 with speed going from 300 to 330, the offset grows by
            // 30000. The uniform stays at 300000 minus the old offset, so streaks keep their
            // place.
            scrollOffset += elapsedTime * (speed - lastSpeed)
            lastSpeed = speed
        }
        // The shader gets one scroll value plus the node's alpha; vertex data is not rewritten per
        // frame.
        shader.setFloat("uData", (elapsedTime * speed - scrollOffset))
        shader.setFloat("uAlpha", getAlpha())
        mesh.draw(vertices, indices, gl.getMaxAttributes())
    }

    override fun onInvalidate() {
        updateThread.invalidate()
    }

    /**
     * Dropping both arrays makes buildGeometry regenerate on the next validator run, for example
     * after a size or density change.
     */
    override fun clearBuffers() {
        myVertices = null
        myIndices = null
        updateThread.invalidate()
    }
}
