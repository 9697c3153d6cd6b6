/*
 * Wraps one 2D GL texture. It keeps the size, format, options bits and pixel data, builds the GL
 * texture from them in createGlTexture2, and adds its estimated GPU memory to the manager's total.
 * Data comes either from assigning source, which may downscale the bitmap, or from the sized
 * constructors, which upload at once. The texture registers with its TextureManager only once, on
 * first source assignment or GL creation, and dispose unregisters it. Options bits control
 * filtering: 8 turns on mipmaps, 1 picks linear filtering, 2 picks nearest when mipmapped, 0x10
 * adds anisotropy and 0x20 sets repeat wrapping.
 */
package rs.lib.mp.pixi

import app.bridge.ErrorReporter.Debug
import core.DebugFlags
import core.Log
import gl.GlApi
import app.image.PixelBitmap
import math.PowerOfTwo
import kotlin.math.max
import rs.lib.mp.event.Signal
import rs.lib.mp.thread.ThreadManager

open class PixiTexture(textureManager: TextureManager, val options: Int) {
    val manager: TextureManager = textureManager
    /**
     * Prevents a second registration, because registerTexture2 throws when a texture is already
     * listed.
     */
    private var registered: Boolean = false
    var slot = -1;

    private var dataType: Int = GlApi.UNSIGNED_BYTE
    private var glTarget: Int = GlApi.TEXTURE_2D
    var width = -1
        private set
    var height = -1
        private set
    /**
     * This texture's share of manager.totalGpuMemory. It is subtracted again by releaseGlTexture
     * and resize.
     */
    private var gpuMemory = 0

    /**
     * Texture name, used in logs.
     */
    var name: String? = null

    private var repeat: Boolean = false
    var scale: Float = 1f

    /**
     * Set when a source bitmap was assigned, so it is cleared on dispose.
     */
    protected var sourceAssigned: Boolean = false

    /**
     * Set once source data has been assigned.
     */
    private var loaded: Boolean = false

    /**
     * Was the dispose() functions called.
     */
    private var disposed = false

    /**
     * OpenGL texture id, -1 while no gl texture exists.
     */
    var glTextureId = -1

    /**
     * Sized internal format passed to texImage2D. It stays 0 until the first GL creation.
     */
    private var pixelFormat: Int = 0
    /**
     * Set by markFiltersDirty. bind then regenerates the mipmaps when option 8 is on.
     */
    private var filtersDirty = false
    private var glFormat: Int = 0

    var quality = 0

    /**
     * Source bitmap. Assigning it takes over its size, format and pixels, scaling it down to the maximum texture size
     * first when needed.
     */
    var source: PixelBitmap? = null
        set(value) {
            field = value
            if (value == null) return
            // For example, with a limit of 2048 a 4096×2048 bitmap gets scale 0.5 and becomes
            // 2048×1024. coerceAtMost keeps float error from going past the limit.
            val oldSize = max(value.getWidth(), value.getHeight())
            if (oldSize > manager.renderer.maxTextureSize) {
                val scale = manager.renderer.maxTextureSize / oldSize.toFloat()
                value.resize((value.getWidth() * scale).toInt().coerceAtMost(manager.renderer.maxTextureSize), (value.getHeight() * scale).toInt().coerceAtMost(manager.renderer.maxTextureSize), 1)
            }
            sourceAssigned = true
            width = value.getWidth()
            sourceHeight = value.getHeight()
            height = sourceHeight
            // Channel counts other than 1 or 4 leave glFormat and components as they were.
            when (value.getChannels()) {
                1 -> {
                    glFormat = GlApi.SINGLE_CHANNEL
                    components = 1
                }
                4 -> {
                    glFormat = GlApi.RGBA
                    components = 4
                }
            }
            mpData = value.getPixels()
            loaded = true
            // An extraHeight below the new source height is raised to it and reported, so the GPU
            // allocation can hold every source row.
            if (extraHeight != -1 && extraHeight < sourceHeight) {
                extraHeight = sourceHeight
                Debug.putExtra("height", height)
                Debug.putExtra("extraHeight", extraHeight)
                Debug.reportError(IllegalStateException("extraHeight < height"))
            }
            if (!registered) {
                manager.registerTexture2(this)
                registered = true
            }
            // Listeners are told after the size, format and pixels are all in place.
            changeEvent.dispatch(null)
        }
    var components = 0
        private set

    /**
     * Pixel data uploaded when the gl texture is created.
     */
    var mpData: ByteArray? = null
        private set

    /**
     * Height allocated on the gpu when set, at least the source height; -1 when not used.
     */
    var extraHeight = -1
        protected set
    /**
     * Stays -1 unless a source was assigned. createGlTexture2 then uploads only this many rows
     * into a texture that may be taller.
     */
    private var sourceHeight = -1

    var filterLevel = 1
    var atlasEntry: DisplayNode.Factory? = null
    val changeEvent = Signal()

    var isRepeat: Boolean
        get() = repeat
        set(value) {
            repeat = value
        }

    protected val isLoaded: Boolean
        get() = loaded

    val isDisposed: Boolean
        get() = disposed

    val isSourceAssigned: Boolean
        get() = sourceAssigned

    /**
     * Creates a texture of the given size and number of components and creates its gl texture.
     * @param name the texture name
     * @param manager the texture manager
     * @param width the width
     * @param height the height
     * @param components number of components (1, 2, 3 or 4)
     * @param options texture options
     * @param filter data kind, 1 and 2 select the 16 and 32 bit float formats
     */
    constructor(name: String, manager: TextureManager, width: Int, height: Int, components: Int, options: Int, filter: Int) : this(manager, options) {
        this.name = name
        glTarget = GlApi.TEXTURE_2D

        this.width = width
        this.height = height
        this.components = components

        // For example, components 2 with filter 1 gives RG16F with FLOAT data, and filter 0 gives
        // RG8 with UNSIGNED_BYTE.
        when (components) {
            1 -> {
                glFormat = when (filter) {
                    2 -> GlApi.R32F
                    1 -> GlApi.R16F
                    else -> GlApi.R8
                }
            }
            2 -> {
                glFormat = when (filter) {
                    2 -> GlApi.RG32F
                    1 -> GlApi.RG16F
                    else -> GlApi.RG8
                }
            }
            3 -> {
                glFormat = when (filter) {
                    2 -> GlApi.RGB32F
                    1 -> GlApi.RGB16F
                    else -> GlApi.RGB
                }
            }
            4 -> {
                glFormat = when (filter) {
                    2 -> GlApi.RGBA32F
                    1 -> GlApi.RGBA16F
                    else -> GlApi.RGBA
                }
            }
            else -> {
                throw IllegalArgumentException("Wrong components number = $components")
            }
        }

        dataType = when (filter) {
            2 -> GlApi.FLOAT
            1 -> GlApi.FLOAT
            else -> GlApi.UNSIGNED_BYTE
        }
        // mpData is still null here, so this allocates empty GL storage of the given size.
        uploadData()
    }

    /**
     * Takes ready byte data, so the format is always the 8-bit one for the component count, and
     * the data goes straight to uploadData.
     */
    constructor(manager: TextureManager, width: Int, height: Int, components: Int, mpData: ByteArray, options: Int) : this(manager, options) {
        glTarget = GlApi.TEXTURE_2D
        this.width = width
        this.height = height
        this.components = components
        dataType = GlApi.UNSIGNED_BYTE
        this.mpData = mpData
        glFormat = when (components) {
            1 -> GlApi.R8
            2 -> GlApi.RG8
            3 -> GlApi.RGB
            4 -> GlApi.RGBA
            else -> throw java.lang.IllegalArgumentException("Wrong components number = $components")
        }
        uploadData()
    }


    /**
     * To gl base format.
     *
     * @param format the format
     * @return the int
     */
    private fun toGlFormat(format: Int): Int {
        // Maps a sized format to the base format that texImage2D expects as its format argument.
        // Formats not listed, such as RGB and RGBA, are returned unchanged.
        return if (format == GlApi.RG8) GlApi.RG
        else if (format == GlApi.R8) GlApi.RED
        else if (format == GlApi.R16F) GlApi.RED
        else if (format == GlApi.R32F) GlApi.RED
        else if (format == GlApi.RG16F) GlApi.RG
        else if (format == GlApi.RG32F) GlApi.RG
        else if (format == GlApi.RGB16F) GlApi.RGB
        else if (format == GlApi.RGB32F) GlApi.RGB
        else if (format == GlApi.RGBA16F) GlApi.RGBA
        else if (format == GlApi.RGBA32F) GlApi.RGBA
        else format
    }

    /**
     * Deletes the GL texture, marks it absent with -1 and takes its memory back out of the
     * manager's total.
     */
    fun releaseGlTexture() {
        val glId = intArrayOf(glTextureId)
        GlApi.deleteTextures(1, glId)
        glTextureId = -1
        manager.totalGpuMemory -= gpuMemory
        gpuMemory = 0
        if (PixiDebug.LOG_FLAG) Log.info("Unregister texture, ${width}x$height, gpumem=${gpuMemory}, name=$glId, renderer.name=${manager.renderer.name}")
    }

    fun clearSource() {
        // The pixel bytes are dropped at once, while source is cleared later on the main thread.
        // Its setter returns right after storing null.
        this.mpData = null
        ThreadManager.mainThread().post {
            source = null
        }
    }

    fun markFiltersDirty() {
        filtersDirty = true
    }

    fun resize(newWidth: Int, newHeight: Int) {
        if (hasGlTexture()) {
            if (width != newWidth || height != newHeight) {
                val gl = GlApi
                val target = glTarget
                // Only TEXTURE_2D storage is reallocated here; other targets keep their size.
                if (target != gl.TEXTURE_2D) return

                manager.totalGpuMemory -= gpuMemory
                gpuMemory = 0
                width = newWidth
                height = newHeight
                // For example, a request for 4096×512 with a 2048 limit ends up as 2048×512.
                if (max(newWidth, newHeight) > manager.renderer.maxTextureSize) {
                    Log.warning("Texture.resize() texture $name size greater than maximum size (${newWidth}x$newHeight)")
                    width = Math.min(width, manager.renderer.maxTextureSize)
                    height = Math.min(height, manager.renderer.maxTextureSize)
                }
                // reset data
                gl.bindTexture(target, glTextureId)
                // Storage is allocated again with null data, so the old pixel contents are lost.
                gl.texImage2D(target, 0, pixelFormat, width, height, 0, glFormat, dataType, null)
                if (DebugFlags.DEBUG) gl.checkError("Texture.resize()")
                gpuMemory = estimateMemory()
                manager.totalGpuMemory += gpuMemory
            }
        } else {
            this.width = newWidth
            this.height = newHeight

            // Without a GL texture, the new size is simply used for a fresh creation.
            uploadData()
        }
    }

    protected fun applyFilters2() {
        val gl = GlApi

        // option 8: generate mipmaps
        if (options and 8 != 0) {
            if (options and 2 != 0) {
                gl.texParameteri(glTarget, gl.TEXTURE_MAG_FILTER, gl.NEAREST)
                gl.texParameteri(glTarget, gl.TEXTURE_MIN_FILTER, gl.MIPMAP_FILTER_NEAREST)
            } else if (options and 1 != 0) {
                gl.texParameteri(glTarget, gl.TEXTURE_MAG_FILTER, gl.LINEAR)
                gl.texParameteri(glTarget, gl.TEXTURE_MIN_FILTER, gl.MIPMAP_FILTER_LINEAR)
            } else {
                gl.texParameteri(glTarget, gl.TEXTURE_MAG_FILTER, gl.NEAREST)
                gl.texParameteri(glTarget, gl.TEXTURE_MIN_FILTER, gl.MIPMAP_FILTER_DEFAULT)
            }
            gl.hint(gl.GENERATE_MIPMAP_HINT, gl.MIPMAP_HINT_MODE)
            // generate mip-maps
            gl.generateMipmap(glTarget)
            // The mipmaps were just built, so no regeneration is pending.
            filtersDirty = false

            // option 0x10: anisotropic filtering
            if (options and 0x10 != 0 && manager.renderer.maxAnisotropy > 0) {
                val level = manager.renderer.maxAnisotropy.toFloat()
                gl.texParameterf(glTarget, gl.TEXTURE_MAX_ANISOTROPY, level)
            }
        } else if (options and 1 != 0) {
            gl.texParameteri(glTarget, gl.TEXTURE_MAG_FILTER, gl.LINEAR)
            gl.texParameteri(glTarget, gl.TEXTURE_MIN_FILTER, gl.LINEAR)
        } else {
            gl.texParameteri(glTarget, gl.TEXTURE_MAG_FILTER, gl.NEAREST)
            gl.texParameteri(glTarget, gl.TEXTURE_MIN_FILTER, gl.NEAREST)
        }
        // option 0x20: repeat wrapping
        if (options and 0x20 != 0) {
            gl.texParameteri(glTarget, gl.TEXTURE_WRAP_S, gl.REPEAT)
            gl.texParameteri(glTarget, gl.TEXTURE_WRAP_T, gl.REPEAT)
        } else {
            gl.texParameteri(glTarget, gl.TEXTURE_WRAP_S, gl.CLAMP_TO_EDGE)
            gl.texParameteri(glTarget, gl.TEXTURE_WRAP_T, gl.CLAMP_TO_EDGE)
        }
        if (DebugFlags.DEBUG) gl.checkError("applyFilters() \"$name\" ${width}x$height")
    }

    /**
     * Bind this texture to the specified texture slot.
     */
    fun bind(slot: Int) {
        val gl = GlApi
        // The slot is an offset from TEXTURE0, so slot 2 activates TEXTURE0 + 2.
        gl.activeTexture(gl.TEXTURE0 + slot)

        gl.bindTexture(glTarget, glTextureId)
        // Rebuilds the mipmaps lazily, once after markFiltersDirty, and only for mipmapped
        // textures.
        if (filtersDirty && (options and 8 != 0)) {
            gl.generateMipmap(glTarget)
            filtersDirty = false
        }
    }

    fun check() {
        val gl = GlApi
        if (!gl.isTexture(glTextureId)) {
            Log.warning("Texture.check() glIsTexture() failed ($name)")
        }
    }

    fun estimateMemory(): Int {
        // Bytes per texel come from pixelFormat: 16-bit float formats double the component count,
        // 32-bit float formats quadruple it, and PACKED_16_BIT counts as 2 bytes. Before creation
        // pixelFormat is 0, so the plain component count is used.
        var components = components
        with(GlApi) {
            if (pixelFormat == R16F || pixelFormat == RG16F || pixelFormat == RGB16F || pixelFormat == RGBA16F) components *= 2
            else if (pixelFormat == R32F || pixelFormat == RG32F || pixelFormat == RGB32F || pixelFormat == RGBA32F) components *= 4
            else if (pixelFormat == PACKED_16_BIT) components = 2
        }

        var w = width
        var h = height
        var memory = w * h * components

        if (options and 8 != 0) {
            // Adds each halved mip level until both sides reach 1. A 256×256 RGBA8 texture gives
            // 262144 bytes for the base plus smaller levels, 349524 bytes in total.
            while (w > 1 || h > 1) {
                w /= 2
                h /= 2
                memory += w * h * components
            }
        }
        return memory
    }

    /**
     * Open so subclasses can upload other data. The base version uploads mpData.
     */
    open fun uploadData(): Boolean {
        return createGlTexture2(mpData)
    }

    protected fun createGlTexture2(data: ByteArray?): Boolean {
        // Does nothing while a GL id exists, so repeated calls create only one texture.
        if (hasGlTexture()) return true
        val gl = GlApi

        if (DebugFlags.DEBUG) {
            manager.renderer.checkError("createGlTexture()")
            gl.checkError("createGlTexture() \"$name\" ${width}x$height")
        }

        // Only logs non-power-of-two sizes and does not change them.
        if (options and 2 == 0 || options and 0x2d != 0) {
            if (!PowerOfTwo.isPowerOfTwo(width.toUInt()) || !PowerOfTwo.isPowerOfTwo(height.toUInt())) {
                Log.info("MpTexture.createGlTexture() texture \"$name\" size is non power of two (${width}x$height)")
            }
        }
        if (max(width, height) > manager.renderer.maxTextureSize) {
            Log.warning("MpTexture.createGlTexture() texture $name is larger than maximum (${width}x$height)")
        }
        // glFormat holds the sized format until this point and the base format afterwards. When it
        // already holds the base of the saved sized format, the saved sized format is kept.
        if (pixelFormat == 0 || glFormat != toGlFormat(pixelFormat)) pixelFormat = glFormat
        glFormat = toGlFormat(pixelFormat)

        val texture = intArrayOf(0)
        gl.genTextures(1, texture)
        glTextureId = texture[0]
        val glId = glTextureId
        gl.bindTexture(glTarget, glId)
        // Alignment 1 lets rows of 1- or 3-component data read tightly when the row length is not
        // a multiple of 4 bytes.
        gl.pixelStorei(gl.UNPACK_ALIGNMENT, 1)

        if (extraHeight == -1) {
            gl.texImage2D(glTarget, /*level=*/0, pixelFormat, width, height, /*border=*/0, glFormat, dataType, data)
            if (DebugFlags.DEBUG) gl.checkError("createGlTexture() \"$name\" ${width}x$height")
        } else {
            // The full, taller height is allocated empty, and only the source rows are written
            // into it. For example, source 512×300 with extraHeight 512 gives a 512×512 texture
            // with 300 rows uploaded.
            height = height.coerceAtLeast(extraHeight)
            extraHeight = extraHeight.coerceAtLeast(sourceHeight)
            gl.texImage2D(glTarget, /*level=*/0, pixelFormat, width, height, /*border=*/0, glFormat, dataType, null)
            // Textures built by the constructors have no source height, so nothing is uploaded
            // into the empty allocation.
            if (sourceHeight != -1) {
                gl.texSubImage2D(glTarget, /*level*/0, 0, 0, width, sourceHeight, glFormat, dataType, data)
            }
            if (DebugFlags.DEBUG) gl.checkError("createGlTexture() \"$name\" ${width}x$height")
        }

        applyFilters2()
        if (!registered) {
            manager.registerTexture2(this)
            registered = true
        }
        // The estimate uses the final height and pixelFormat set above.
        gpuMemory += estimateMemory()
        manager.totalGpuMemory += gpuMemory
        return true
    }

    open fun dispose() {
        // Repeated calls return at once.
        if (disposed) return

        if (sourceAssigned) {
            clearSource()
        }
        // Subclass cleanup runs before the texture is marked disposed and removed from the
        // manager.
        onDispose()
        atlasEntry = null
        disposed = true
        manager.unregisterTexture(this)
    }

    protected open fun onDispose() {

    }

    fun hasGlTexture(): Boolean {
        // The id is -1 both before creation and after release. reloadTextures also sets it back to
        // -1 so the next upload creates a new texture.
        return glTextureId >= 0
    }

    companion object
}
