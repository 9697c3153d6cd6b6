/*
 * Holds one image as a raw byte array of interleaved pixels, plus its width, height, channel count
 * and format. Most image work is done by handing the array and a [width, height, channels] array
 * to NativeImageLib. Both loaders read width, height, format and an error code from a four-slot
 * array that native code fills in, and throw RsError for error codes 1 to 4. scale and
 * gaussianBlur change size through resize, which updates the dimensions only when the native call
 * returns a new array. A null array marks the bitmap as empty, and many operations then return
 * without doing anything.
 */
package app.image

import app.bridge.NativeImageLib
import rs.lib.mp.RsError

open class RsBitmap() {
    companion object {

    }

    /**
     * Null means no image, which is what isEmpty checks. The bytes are laid out row by row, with
     * channels bytes per pixel.
     */
    private var pixels: ByteArray? = null
    private var width = 0
    private var height = 0
    /**
     * Both loaders set this back to 4, whatever the native code returns.
     */
    private var channels = 4
    private var format = 0

    constructor(pixels: ByteArray?, width: Int, height: Int, channels: Int): this() {
        this.pixels= pixels
        this.width = width
        this.height = height
        this.channels = channels
    }

    protected fun setWidth(width: Int) {
        this.width = width
    }

    /**
     * Both bitmaps must have the same width and height, or an IllegalStateException is thrown. An
     * empty destination returns quietly, while an empty source throws. The native call writes into
     * this bitmap's own array.
     */
    fun blend(srcBitmap: RsBitmap, mode: Int) {
        if (width != srcBitmap.width || height != srcBitmap.height)
            throw IllegalStateException("Image sizes don't match: ${width}x${height} vs ${srcBitmap.width}x${srcBitmap.height}")

        val dst = pixels ?: return
        val src = srcBitmap.pixels ?: throw IllegalStateException("Required value was null.")
        NativeImageLib.getInstance().imgBlend(dst, src, intArrayOf(width, height, channels), mode)
    }

    /**
     * Shrinks the image by factor, then resizes it back to the original size, so detail lost in
     * the small copy stays lost. For example, factor 2 on 100x80 goes to 50x40 and then back to
     * 100x80. Factors below 1 are ignored.
     */
    fun scale(factor: Float) {
        if (factor < 1.0f) return
        val w = width
        val h = height


        resize((w / factor).toInt(), (h / factor).toInt(), 2)

        resize(w, h, 2)
    }

    /**
     * The code comes from slot 3 of the properties array. Code 0, and any code outside 1 to 4,
     * throws nothing, so the caller goes on to read the dimensions.
     */
    protected fun throwLoadError(errorCode: Int, path: String) {
        when (errorCode) {
            1 -> throw RsError("outOfMemory", "Out of memory. \"" + path + "\" ")
            2 -> throw RsError("loadError", "Memory error or file is corrupted. \"" + path + "\" ")
            3 -> throw RsError("loadError", "File isn't found. \"" + path + "\" ")
            4 -> throw RsError("loadError", "Unknown error. \"" + path + "\" ")
        }
    }

    /**
     * The new bitmap gets its own copy of the array. format is not passed to the constructor, so
     * the copy's format is 0.
     */
    fun copy(): RsBitmap {
        return RsBitmap(pixels?.copyOf(), width, height, channels)
    }

    /**
     * Channel indexes are checked only against the upper bound. Nothing happens if either bitmap
     * has no pixels.
     */
    fun copyChannel(from : RsBitmap, channelTo: Int, channelFrom: Int) {
        if (width != from.width || height != from.height)
            throw IllegalStateException("Image sizes don't match: ${width}x${height} vs ${from.width}x${from.height}")

        if (channelTo >= channels)
            throw IllegalStateException("channelTo=$channelTo is greater than channel count=${channels}")

        if (channelFrom >= from.channels)
            throw IllegalStateException("channelFrom=$channelFrom is greater than channel count=${from.channels}")

        val dst = pixels
        val src = from.pixels
        if (dst != null && src != null)
            NativeImageLib.getInstance().imgCopyChannel(dst, src, channelTo, channelFrom, channels)
    }

    /**
     * For 2- or 4-channel data, returns the last channel as a new one-channel bitmap. Any other
     * channel count, or no pixels, gives an empty one-channel bitmap of the same size.
     */
    fun toGrayscale(): RsBitmap {
        if (pixels != null) {
            if (channels == 2)
                return extractChannel(1)
            else if (channels == 4)
                return extractChannel(3)
        }

        return RsBitmap(null, width, height, 1)
    }

    /**
     * Takes one byte per pixel, starting at offset channel and stepping by channels. For example,
     * with 4 channels and channel 3, pixel j reads byte 4j+3. Without pixels, the result is
     * width*height zero bytes. OutOfMemoryError is turned into RsError.
     */
    fun extractChannel(channel: Int): RsBitmap {
        try {
            val count = width * height
            val newPixels = ByteArray(count)
            val p = pixels
            if (p != null)
                (0 until count).forEach { j -> newPixels[j] = p[j * channels + channel] }

            return RsBitmap(newPixels, width, height, 1)
        } catch (e: OutOfMemoryError) {
            throw RsError("outOfMemory", "Out of memory in RsBitmap.extractChannel()")
        }
    }

    /**
     * Blurs a copy scaled by scaleFactor, then resizes it back. For example, 0.5 on 200x100 blurs
     * at 100x50. The blur call reads width and height after the first resize, so it works at the
     * reduced size.
     */
    fun gaussianBlur(radius: Int, scaleFactor: Float, passes: Int) {
        if (pixels == null)
            return

        val w = width
        val h = height

        val scale = scaleFactor

        resize((w * scale).toInt(), (h * scale).toInt(), 0)

        NativeImageLib.getInstance().imgGaussianBlur(pixels as ByteArray, intArrayOf(width, height, channels), radius, passes)

        resize(w, h, 0)
    }

    fun getChannels(): Int {
        return channels
    }

    fun getFormat(): Int {
        return format
    }

    fun getHeight(): Int {
        return height
    }

    /**
     * Returns 0 for coordinates outside the image or when there are no pixels. The index is
     * (y*width+x)*channels+channel, so x=2, y=1 in a 10-wide 4-channel image gives 48+channel.
     */
    fun getPixel(x: Int, y: Int, channel: Int): UByte {
        var allPixels = pixels

        if (allPixels == null || x < 0 || y < 0 || x >= width || y >= height)
            return 0u

        return allPixels[(y * width + x) * channels + channel].toUByte()
    }

    fun getPixels(): ByteArray? {
        return pixels
    }

    fun getWidth(): Int {
        return width
    }

    fun invert() {
        val data = pixels ?: return
        NativeImageLib.getInstance().imgInvert(data)
    }

    fun isEmpty(): Boolean {
        return pixels == null
    }

    /**
     * Native code fills properties with width, height, format and an error code in slots 0 to 3.
     * The error code is checked before the dimensions are stored.
     */
    fun loadFromFile(path: String) {
        val properties = intArrayOf(0,0,0,0)
        pixels = NativeImageLib.getInstance().loadFromPath(path, properties)
        throwLoadError(properties[3], path)
        width = properties[0]
        height = properties[1]
        format = properties[2]
        channels = 4
    }

    /**
     * sampleSize goes to native decoding unchanged. Errors are reported with "[ByteArray]" in
     * place of a path.
     */
    fun load(fileData: ByteArray, sampleSize: Int = 1) {
        try {
            val properties = intArrayOf(0,0,0,0)
            pixels = NativeImageLib.getInstance().loadFromMemory(fileData, sampleSize, properties)
            throwLoadError(properties[3], "[ByteArray]")
            width = properties[0]
            height = properties[1]
            format = properties[2]
            channels = 4
        } catch (e: OutOfMemoryError) {
            throw RsError("outOfMemory", "Out of memory in RsBitmap.load()")
        }
    }

    /**
     * channels and format keep their current values.
     */
    fun clear() {
        pixels = null
        width = 0
        height = 0
    }

    /**
     * Does nothing when the size is unchanged, when either target dimension is below 1, or when
     * there are no pixels. If the native resize returns null, the bitmap is left as it was.
     */
    fun resize(newWidth: Int, newHeight: Int, filter: Int) {
        if ((width == newWidth && height == newHeight) || newWidth < 1 || newHeight < 1)
            return

        var allPixels = pixels ?: return
        val newPixels = NativeImageLib.getInstance().imgResize(allPixels, intArrayOf(width, height, channels), newWidth, newHeight, filter, false)

        if (newPixels != null) {
            pixels = newPixels
            width = newWidth
            height = newHeight
        }
    }

    protected fun setChannels(channels: Int) {
        this.channels = channels
    }

    protected fun setFormat(format: Int) {
        this.format = format
    }

    protected fun setHeight(height: Int) {
        this.height = height
    }

    protected fun setPixels(pixels: ByteArray?) {
        this.pixels = pixels
    }

    /**
     * Passes color to native code together with the channel count. Does nothing when there are no
     * pixels.
     */
    fun setTransparentColor(color: Long) {
        val data = pixels ?: return
        NativeImageLib.getInstance().imgSetTransparentColor(data, channels, color)
    }

}
