/*
 * Walks the stage's display tree each frame and packs color rectangles and textured bitmaps into
 * quads in one shared vertex array, drawing them with a single indexed call when the batch fills
 * or when its texture, source id, blend mode, premultiplied-alpha flag or clip changes.
 * renderFrame starts the walk and renderNode dispatches each node; self-drawing objects and masks
 * flush the pending batch first to keep draw order. A mask is drawn into the stencil buffer with a
 * discarding shader, and the masked subtree then draws only where the stencil is nonzero.
 */
package rs.lib.mp.pixi

import gl.GlApi
import particles.ShaderProgram
import particles.TriangleMesh
import math.FloatRounding
import app.bridge.ErrorReporter
import log.Log2
import app.bridge.SpineSettings

class SpriteBatcher(private var renderer: MpPixiRenderer, private val native: SpineSettings) {
	/**
	 * State of the pending batch: a new quad is appended only while it matches these, otherwise
	 * flush draws the batch and resets them.
	 */
	private var currentTexture: PixiTexture? = null
	private var currentClip: Rect2? = null
	private var currentMask: DisplayObject? = null
	private var currentShader: ShaderProgram? = null
	private var normalShader: ShaderProgram? = null
	private var discardShader: ShaderProgram? = null
	private var pmaShader: ShaderProgram? = null
	private var pmaMode = false
	private var redrawRequested = false

	/**
	 * frameCount counts drawing flushes and self-drawn objects in the frame being built and
	 * becomes lastFrameCount at the next renderFrame; quadCount is the number of quads in the
	 * pending batch, and quadCounter counts the quads added this frame and is published as
	 * lastTotalCount.
	 */
	private var frameCount = 0
	private var quadCounter = 0
	private var quadCount = 0
	var lastFrameCount = 0
		private set
	var lastTotalCount = 0
		private set
	/**
	 * -1 means no quad has been added yet, so the first quad never triggers a source-change flush;
	 * flush does not reset either value.
	 */
	private var lastSourceId = -1
	private var lastBlendMode = -1

	/**
	 * Room for 2048 quads of 4 vertices with 12 floats each: position, texture coordinate, color
	 * multiplier and color offset, in the same order as the attribute sizes 2, 2, 4, 4 below.
	 */
	private val vertexData = FloatArray(2048 * 48) {0f}
	/**
	 * Six indices per quad for the same 2048 quads; they never change, so only vertex data differs
	 * between draws.
	 */
	private val indexData = ShortArray(4096 * 3)
	private val batchBuffer: TriangleMesh = TriangleMesh()

	init {
		initIndices ()
		// The attribute order must match the per-vertex layout written by addPlainQuad and
		// addTexturedQuad.
		batchBuffer.attributeSizes.add(2)
		batchBuffer.attributeSizes.add(2)
		batchBuffer.attributeSizes.add(4)
		batchBuffer.attributeSizes.add(4)
		batchBuffer.setIndices(indexData)
	}

	companion object

	/**
	 * Builds the batch shader variant from the shared shader source, adding the WITH_DISCARD and
	 * PMA define names as requested; the getters below cache each variant.
	 */
	private fun createShader(pma: Boolean, discard: Boolean): ShaderProgram {
		val defs = LinkedHashSet<String>()
		if (discard) defs.add("WITH_DISCARD")
		if (pma) defs.add("PMA")
		return renderer.shaderFactory.acquire(renderer, "shaders/render_batch.glsl", defs)
	}

	/**
	 * Quad i uses vertices 4i to 4i+3 as two triangles, (0,1,2) and (0,2,3) relative to 4i; for i
	 * = 1 that is 4,5,6,4,6,7. The highest vertex index, 8191, fits in a Short.
	 */
	private fun initIndices () {
		for (i in 0 until 2048) {
			val indIndex = i * 6
			val vIndex = (i * 4).toShort()
			indexData[indIndex] = vIndex
			indexData[indIndex + 1] = (vIndex + 1).toShort()
			indexData[indIndex + 2] = (vIndex + 2).toShort()
			indexData[indIndex + 3] = vIndex
			indexData[indIndex + 4] = (vIndex + 2).toShort()
			indexData[indIndex + 5] = (vIndex + 3).toShort()
		}
	}

	/**
	 * Draws a self-rendering object outside the batch: pending quads are flushed first so they
	 * stay underneath, and the render counts as one draw. The renderer's custom clip overrides the
	 * object's, a zero-area clip disables scissoring, and a missing clip throws.
	 */
	private fun renderRenderable(displayObject: GlDisplayObject) {
		flush()
		val clip = checkNotNull(renderer.customClipRect ?: displayObject.worldClipRect)
		val clipEnabled = clip.area > 0f
		if (clipEnabled) {
			val gl = GlApi
			gl.enable(gl.GL_SCISSOR_TEST)
			// Recovers the viewport height from the projection's y scale, e.g. mvMatrix[5] =
			// -0.0025 gives 800; the scissor y then flips the top-left clip to GL's bottom-left
			// origin, so y 100 with height 50 becomes 650.
			val screenHeight = FloatRounding.roundToInt(-2 / renderer.mvMatrix[5].toDouble());
			gl.scissor(clip.x.toInt(), screenHeight - clip.y.toInt() - clip.height.toInt(), clip.width.toInt(), clip.height.toInt())
		}
		displayObject.render(renderer, renderer.mvMatrix)
		if (clipEnabled) {
			GlApi.disable(GlApi.GL_SCISSOR_TEST)
		}
		frameCount++
	}

	/**
	 * Draws only world-visible children, in list order, so later children land on top.
	 */
	private fun renderChildren (container: DisplayObjectContainer) {
		val children = container.children
		for (i in 0 until children.size) {
			val child = children[i]
			if (!child.isWorldVisible) continue
			renderNode(child)
		}
	}

	/**
	 * Flushes, then hides the renderer's custom transform and clip while the renderable draws
	 * itself, restoring them afterwards so later nodes in this pass still use them.
	 */
	private fun renderCustom (renderable: Renderable) {
		flush()
		val transform = renderer.customTransform
		val clip = renderer.customClipRect
		renderer.customTransform = null
		renderer.customClipRect = null
		renderable.draw(renderer)
		renderer.customTransform = transform
		renderer.customClipRect = clip
		frameCount++
	}

	/**
	 * Appends an untextured quad under the same flush rules as textured quads, except that it
	 * ignores the current texture and always flushes a batch in premultiplied-alpha mode, so a
	 * plain quad never joins a PMA batch.
	 */
	private fun addPlainQuad (colorRect: ColorRect) {

		val clip = checkNotNull(renderer.customClipRect ?: colorRect.worldClipRect)
		val sourceId = colorRect.frameIndex
		val blendMode = colorRect.mode
		if (quadCount >= 2048) {
			flush()
		} else if (lastSourceId != -1 && lastSourceId != sourceId) {
			flush()
		} else if (lastBlendMode != blendMode) {
			flush()
		}
		else if (pmaMode) {
			flush();
		}
		else {
			val cClip = currentClip
			if (cClip != null) {
				if (!cClip.isSameAs(clip)) flush()
			}
		}

		// sizeCorners must be non-null here; its eight values are the four local corners as x,y
		// pairs.
		val corners = colorRect.sizeCorners!!
		val colors = colorRect.colorOffsets
		val tx0 = corners[0]
		val ty0 = corners[1]
		val tx1 = corners[2]
		val ty1 = corners[3]
		val tx2 = corners[4]
		val ty2 = corners[5]
		val tx3 = corners[6]
		val ty3 = corners[7]
		val worldTransform = colorRect.worldTransform

		val m00: Float
		val m01: Float
		val m02: Float
		val m10: Float
		val m11: Float
		val m12: Float

		// With a custom transform the 2x3 affine result is customTransform times worldTransform,
		// so the custom matrix applies last: for a custom translation of (10, 0), m02 becomes
		// worldTransform[2] + 10.
		val vm = renderer.customTransform
		if (vm != null) {
			m00 = vm[0] * worldTransform[0] + vm[1] * worldTransform[3]
			m01 = vm[0] * worldTransform[1] + vm[1] * worldTransform[4]
			m02 = vm[0] * worldTransform[2] + vm[1] * worldTransform[5] + vm[2]

			m10 = vm[3] * worldTransform[0] + vm[4] * worldTransform[3]
			m11 = vm[3] * worldTransform[1] + vm[4] * worldTransform[4]
			m12 = vm[3] * worldTransform[2] + vm[4] * worldTransform[5] + vm[5]
		} else {
			m00 = worldTransform[0]
			m10 = worldTransform[3]
			m01 = worldTransform[1]
			m11 = worldTransform[4]
			m02 = worldTransform[2]
			m12 = worldTransform[5]
		}

		val v1x = tx0
		val v1y = ty0
		val v2x = tx1
		val v2y = ty1
		val v3x = tx2
		val v3y = ty2
		val v4x = tx3
		val v4y = ty3

		val worldAlpha = colorRect.worldAlpha

		// Each quad occupies 48 floats starting at quadCount * 48; the multiplier slots are zeroed
		// and the colors go into the offset slots, with alpha scaled by worldAlpha.
		var vertexIndex = quadCount * 48
		val vd = vertexData
		vd[vertexIndex] = m00 * v1x + m01 * v1y + m02
		vd[vertexIndex + 1] = m10 * v1x + m11 * v1y + m12
		vd[vertexIndex + 4] = 0f
		vd[vertexIndex + 5] = 0f
		vd[vertexIndex + 6] = 0f
		vd[vertexIndex + 7] = 0f
		vd[vertexIndex + 8] = colors[0]
		vd[vertexIndex + 9] = colors[1]
		vd[vertexIndex + 10] = colors[2]
		vd[vertexIndex + 11] = colors[3] * worldAlpha

		vd[vertexIndex + 12] = m00 * v2x + m01 * v2y + m02
		vd[vertexIndex + 13] = m10 * v2x + m11 * v2y + m12
		vd[vertexIndex + 16] = 0f
		vd[vertexIndex + 17] = 0f
		vd[vertexIndex + 18] = 0f
		vd[vertexIndex + 19] = 0f
		vd[vertexIndex + 20] = colors[4]
		vd[vertexIndex + 21] = colors[5]
		vd[vertexIndex + 22] = colors[6]
		vd[vertexIndex + 23] = colors[7] * worldAlpha

		vd[vertexIndex + 24] = m00 * v3x + m01 * v3y + m02
		vd[vertexIndex + 25] = m10 * v3x + m11 * v3y + m12
		vd[vertexIndex + 28] = 0f
		vd[vertexIndex + 29] = 0f
		vd[vertexIndex + 30] = 0f
		vd[vertexIndex + 31] = 0f
		vd[vertexIndex + 32] = colors[8]
		vd[vertexIndex + 33] = colors[9]
		vd[vertexIndex + 34] = colors[10]
		vd[vertexIndex + 35] = colors[11] * worldAlpha

		vd[vertexIndex + 36] = m00 * v4x + m01 * v4y + m02
		vd[vertexIndex + 37] = m10 * v4x + m11 * v4y + m12
		vd[vertexIndex + 40] = 0f
		vd[vertexIndex + 41] = 0f
		vd[vertexIndex + 42] = 0f
		vd[vertexIndex + 43] = 0f
		vd[vertexIndex + 44] = colors[12]
		vd[vertexIndex + 45] = colors[13]
		vd[vertexIndex + 46] = colors[14]
		vd[vertexIndex + 47] = colors[15] * worldAlpha

		// Records the state the next quad is compared against; currentTexture stays as it was.
		lastSourceId = sourceId
		currentClip = clip
		lastBlendMode = blendMode
		quadCount++
		quadCounter++
	}

	/**
	 * Appends a textured quad for the bitmap's texture region, flushing first when the batch is
	 * full or when texture, source id, blend mode, premultiplied-alpha flag or clip (within 0.001)
	 * differs from the pending batch.
	 */
	private fun addTexturedQuad(bitmap: TextureBitmap) {
		val regionImage = checkNotNull(bitmap.textureSource)
		val rect = regionImage.region
		val mode = bitmap.mode
		val clip = checkNotNull(renderer.customClipRect ?: bitmap.worldClipRect)
		val baseTexture = regionImage.baseTexture
		val sourceAssigned = baseTexture.isSourceAssigned
		val sourceId = bitmap.frameIndex
		// The result of getTextureReady is used as this quad's premultiplied-alpha flag, which the
		// whole batch must share.
		val pma = bitmap.getTextureReady()


		if (quadCount >= 2048) {
			// flush on max indices reached
			flush()
		} else if (currentTexture != null && currentTexture !== baseTexture) {
			// flush on texture change
			flush()
		} else if (lastSourceId != -1 && lastSourceId != sourceId) {
			// force flush on source change
			flush()
		} else if (lastBlendMode != mode) {
			flush()
		} else if (pmaMode != pma) {
			flush()
		} else {
			val cClip = currentClip
			if (cClip != null) {
				if (!cClip.isSameAs(clip)) flush()
			}
		}

		val corners = bitmap.sizeCorners
		var tx0 = 0f
		var ty0 = 0f
		var tx1 = 0f
		var ty1 = 0f
		var tx2 = 0f
		var ty2 = 0f
		var tx3 = 0f
		var ty3 = 0f
		// Without sizeCorners the quad takes the region's size at the origin, with corners (0,0),
		// (w,0), (w,h), (0,h) in the same order as the texture coordinates below.
		if (corners != null) {
			tx0 = corners[0]
			ty0 = corners[1]
			tx1 = corners[2]
			ty1 = corners[3]
			tx2 = corners[4]
			ty2 = corners[5]
			tx3 = corners[6]
			ty3 = corners[7]
		} else {
			tx1 = rect.width
			ty2 = rect.height
			tx2 = tx1
			ty3 = ty2
		}

		val worldTransform = bitmap.worldTransform
		val m00: Float
		val m01: Float
		val m02: Float
		val m10: Float
		val m11: Float
		val m12: Float

		val vm = renderer.customTransform
		if (vm != null) {
			m00 = vm[0] * worldTransform[0] + vm[1] * worldTransform[3]
			m01 = vm[0] * worldTransform[1] + vm[1] * worldTransform[4]
			m02 = vm[0] * worldTransform[2] + vm[1] * worldTransform[5] + vm[2]

			m10 = vm[3] * worldTransform[0] + vm[4] * worldTransform[3]
			m11 = vm[3] * worldTransform[1] + vm[4] * worldTransform[4]
			m12 = vm[3] * worldTransform[2] + vm[4] * worldTransform[5] + vm[5]
		} else {
			m00 = worldTransform[0]
			m10 = worldTransform[3]
			m01 = worldTransform[1]
			m11 = worldTransform[4]
			m02 = worldTransform[2]
			m12 = worldTransform[5]
		}


		val v1x = tx0
		val v1y = ty0
		val v2x = tx1
		val v2y = ty1
		val v3x = tx2
		val v3y = ty2
		val v4x = tx3
		val v4y = ty3

		// Region pixels become normalized coordinates: a region at x 64 with width 32 on a
		// 256-wide texture gives u from 0.25 to 0.375.
		val texWidth: Float = baseTexture.width.toFloat()
		val texHeight: Float = baseTexture.height.toFloat()
		val u1 = rect.x / texWidth
		val v1 = rect.y / texHeight
		val u2 = (rect.x + rect.width) / texWidth
		val v2 = (rect.y) / texHeight
		val u3 = (rect.x + rect.width) / texWidth
		val v3 = (rect.y + rect.height) / texHeight
		val u4 = rect.x / texWidth
		val v4 = (rect.y + rect.height) / texHeight

		val colorMultipliers = bitmap.colorMultipliers
		val colorOffsets = bitmap.colorOffsets
		// Textured quads also apply the renderer's alpha multiplier, which plain quads do not.
		val worldAlpha = bitmap.worldAlpha * renderer.alphaMultiplier
		var vertexIndex = quadCount * 48
		// Records the bitmap and its parent in the error reporter before throwing, so an oversize
		// batch can be traced; checkNotNull also throws when the bitmap has no parent.
		if (quadCount > 50000) {
			val debug = ErrorReporter.Debug
			debug.setInt("vIndex", vertexIndex)
			debug.setString("sprite.name", bitmap.name)
			debug.setString("sprite", bitmap.toString())
			debug.setString("parent.name", checkNotNull(bitmap.parent).name)
			debug.setString("parent", bitmap.parent.toString())
			throw IllegalStateException("too many myQuadCounts=$quadCount")

		}
		if (vertexIndex > 100000) {
			val debug = ErrorReporter.Debug
			debug.setInt("vIndex", vertexIndex)
			debug.setString("sprite.name", bitmap.name)
			debug.setString("sprite", bitmap.toString())
			debug.setString("parent.name", checkNotNull(bitmap.parent).name)
			debug.setString("parent", bitmap.parent.toString())
			throw IllegalStateException("The index is too big")
		}

		val vd = vertexData
		vd[vertexIndex] = m00 * v1x + m01 * v1y + m02
		vd[vertexIndex + 1] = m10 * v1x + m11 * v1y + m12
		vd[vertexIndex + 2] = u1
		// V becomes 1 - v when the base texture has no source assigned.
		vd[vertexIndex + 3] = if (!sourceAssigned) (1 - v1) else v1
		vd[vertexIndex + 4] = colorMultipliers[0]
		vd[vertexIndex + 5] = colorMultipliers[1]
		vd[vertexIndex + 6] = colorMultipliers[2]
		vd[vertexIndex + 7] = colorMultipliers[3] * worldAlpha
		vd[vertexIndex + 8] = colorOffsets[0]
		vd[vertexIndex + 9] = colorOffsets[1]
		vd[vertexIndex + 10] = colorOffsets[2]
		vd[vertexIndex + 11] = colorOffsets[3]

		vd[vertexIndex + 12] = m00 * v2x + m01 * v2y + m02
		vd[vertexIndex + 13] = m10 * v2x + m11 * v2y + m12
		vd[vertexIndex + 14] = u2
		vd[vertexIndex + 15] = if (!sourceAssigned) (1 - v2) else v2
		vd[vertexIndex + 16] = colorMultipliers[4]
		vd[vertexIndex + 17] = colorMultipliers[5]
		vd[vertexIndex + 18] = colorMultipliers[6]
		vd[vertexIndex + 19] = colorMultipliers[7] * worldAlpha
		vd[vertexIndex + 20] = colorOffsets[4]
		vd[vertexIndex + 21] = colorOffsets[5]
		vd[vertexIndex + 22] = colorOffsets[6]
		vd[vertexIndex + 23] = colorOffsets[7]

		vd[vertexIndex + 24] = m00 * v3x + m01 * v3y + m02
		vd[vertexIndex + 25] = m10 * v3x + m11 * v3y + m12
		vd[vertexIndex + 26] = u3
		vd[vertexIndex + 27] = if (!sourceAssigned) (1 - v3) else v3
		vd[vertexIndex + 28] = colorMultipliers[8]
		vd[vertexIndex + 29] = colorMultipliers[9]
		vd[vertexIndex + 30] = colorMultipliers[10]
		vd[vertexIndex + 31] = colorMultipliers[11] * worldAlpha
		vd[vertexIndex + 32] = colorOffsets[8]
		vd[vertexIndex + 33] = colorOffsets[9]
		vd[vertexIndex + 34] = colorOffsets[10]
		vd[vertexIndex + 35] = colorOffsets[11]

		vd[vertexIndex + 36] = m00 * v4x + m01 * v4y + m02
		vd[vertexIndex + 37] = m10 * v4x + m11 * v4y + m12
		vd[vertexIndex + 38] = u4
		vd[vertexIndex + 39] = if (!sourceAssigned) (1 - v4) else v4
		vd[vertexIndex + 40] = colorMultipliers[12]
		vd[vertexIndex + 41] = colorMultipliers[13]
		vd[vertexIndex + 42] = colorMultipliers[14]
		vd[vertexIndex + 43] = colorMultipliers[15] * worldAlpha
		vd[vertexIndex + 44] = colorOffsets[12]
		vd[vertexIndex + 45] = colorOffsets[13]
		vd[vertexIndex + 46] = colorOffsets[14]
		vd[vertexIndex + 47] = colorOffsets[15]

		// Stores the state that the next quad's flush checks compare against.
		currentTexture = baseTexture
		lastSourceId = sourceId
		lastBlendMode = mode
		currentClip = clip
		pmaMode = pma
		quadCount++
		quadCounter++

	}

	/**
	 * Each shader variant is created on first use and reused afterwards.
	 */
	private val defaultShader: ShaderProgram
		get () { return normalShader ?: createShader(false, false).also { normalShader = it } }

	private val pmaShaderProgram: ShaderProgram
		get () { return pmaShader ?: createShader(true, false).also { pmaShader = it } }

	private val discardShaderProgram: ShaderProgram
		get () {
			return discardShader ?: createShader(false, true).also { discardShader = it }
		}

	/**
	 * Binds the shader and remembers it; flush reads currentShader to tell whether the discard
	 * shader is active.
	 */
	private fun useShader (shader: ShaderProgram) {
		currentShader = shader
		shader.bind()
	}

	fun requestRedraw() {
		redrawRequested = true
	}

	fun isRedrawRequested() = redrawRequested

	/**
	 * Draws the pending quads in one call and resets the batch. An empty batch does nothing; if
	 * the texture has no GL texture yet, the quads are dropped undrawn and not counted.
	 */
	fun flush () {
		if (quadCount == 0) return
		val texture = currentTexture
		if (texture != null) {
			if (!texture.hasGlTexture()) {
				quadCount = 0
				currentTexture = null
				currentClip = null
				return
			}
			texture.bind(0)
		}

		frameCount++

		val gl = GlApi
		gl.enable(gl.GL_BLEND)

		// Source id 0 uses normal alpha blending, with ONE as the source factor for premultiplied
		// colors; any other id blends additively. The blend mode value only forces a flush and
		// does not pick the function here.
		if (lastSourceId == 0) {
			if (renderer.isSeparateAlphaBlend()) {
				gl.blendFuncSeparate(if (pmaMode) gl.GL_ONE else gl.GL_SRC_ALPHA, gl.GL_ONE_MINUS_SRC_ALPHA, gl.GL_ONE, gl.GL_ONE_MINUS_SRC_ALPHA)
			}
			else {
				gl.blendFunc(if (pmaMode) gl.GL_ONE else gl.GL_SRC_ALPHA, gl.GL_ONE_MINUS_SRC_ALPHA)
			}
		} else {
			gl.blendFunc(gl.GL_SRC_ALPHA, gl.GL_ONE)
		}


		// clip
		val clip = currentClip
		if (clip != null && clip.area > 0f) {
			gl.enable(gl.GL_SCISSOR_TEST)
			val screenHeight = FloatRounding.roundToInt(-2 / renderer.mvMatrix[5].toDouble());
			gl.scissor(clip.x.toInt(), screenHeight - clip.y.toInt() - clip.height.toInt(), clip.width.toInt(), clip.height.toInt())
		}

		// The discard shader set by renderNode for a mask is kept; otherwise the shader follows
		// the batch's PMA flag.
		if (currentShader == null || currentShader !== discardShader) {
			if (pmaMode)
				useShader(pmaShaderProgram)
			else
				useShader(defaultShader)
		}

		// The draw uses quadCount * 6 entries of the fixed index array, e.g. 10 quads draw 60
		// indices.
		val shader = checkNotNull(currentShader)
		shader.bind()
		shader.setMatrixUniform("uMVMatrix", renderer.mvMatrix, 1)

		// flush data to vertex
		batchBuffer.draw(vertexData, null, gl.GL_TRIANGLES, quadCount * 6)

		if (clip != null && clip.area > 0f) {
			gl.disable(gl.GL_SCISSOR_TEST)
		}

		// lastSourceId and lastBlendMode survive this reset, so the next quad is still compared
		// with them.
		quadCount = 0
		currentTexture = null // after rendering batch we have no texture source until we create new batch
		currentClip = null
		pmaMode = false
	}

	/**
	 * Renders one frame: clears to the stage background, publishes and resets the draw count,
	 * walks the visible top-level children, then flushes the last batch before notifying the
	 * renderer.
	 */
	fun renderFrame () {
		val stage = checkNotNull(renderer.stage)

		quadCounter = 0

		val gl = GlApi
		gl.clearColor(stage.backgroundColor[0], stage.backgroundColor[1], stage.backgroundColor[2], 1f)
		gl.clear(gl.GL_COLOR_BUFFER_BIT)
		// frameCount is read before the reset, so lastFrameCount holds the previous frame's draws.
		lastFrameCount = frameCount
		frameCount = 0

		useShader(defaultShader)

		// render stage
		val children = stage.children
		for (i in 0 until children.size) {
			val child = children[i]
			if (!child.isWorldVisible) continue
			renderNode(child)
		}

		flush() // flush batch to vertex
		renderer.onFrameRendered()
		lastTotalCount = quadCounter
		quadCounter = 0
	}

	/**
	 * Renders one node and its subtree, preceded by its mask if any. A node can add a quad or
	 * render itself and still have its children drawn, but a Renderable's children are not walked
	 * here.
	 */
	fun renderNode (dob: DisplayObject) {
		val mask = dob.mask
		if (mask != null) {
			// Earlier quads are drawn before the stencil is cleared. While the mask draws, only
			// alpha is written and each mask fragment that is not discarded increments the
			// stencil.
			flush()
			val gl = GlApi
			gl.clear(gl.GL_STENCIL_BUFFER_BIT)
			// set condition
			gl.colorMask(false, false, false, true)

			gl.stencilOp(gl.GL_KEEP, gl.GL_KEEP, gl.GL_INCR)
			gl.stencilFunc(gl.GL_ALWAYS, 0, 0)
			gl.enable(gl.GL_STENCIL_TEST)
			// The discard shader is set here, and flush keeps it while the mask batch draws.
			useShader(discardShaderProgram)
			renderNode(mask)
			// Draws the mask's last quads while the discard shader is still bound, before the
			// default shader replaces it.
			flush()

			useShader(defaultShader)

			gl.colorMask(true, true, true, true)
			// clear condition
			gl.stencilFunc(gl.GL_NOTEQUAL, 0, -1)
			val error = gl.getError()
			if (error != gl.GL_NO_ERROR) {
				Log2.i("Error: " + gl.errorString(error))
			}
		}


		// ColorRect is checked before TextureBitmap and GlDisplayObject, so only the first
		// matching branch runs.
		if (dob is ColorRect) {
			addPlainQuad(dob)
		}
		else
		if (dob is TextureBitmap) {
			addTexturedQuad(dob)
		}
		else
		if (dob is GlDisplayObject) {
			renderRenderable(dob)
		}

		if (dob is Renderable) {
			renderCustom(dob)
		}
		else
		if (dob is DisplayObjectContainer) {
			renderChildren(dob)
		}

		// Draws the masked content while the stencil test is still on, then turns the test off for
		// later nodes.
		if (mask != null) {
			flush()
			GlApi.disable(GlApi.GL_STENCIL_TEST)
		}
		if (mask != null) {
			currentMask = null
			flush()
		}

	}

}
