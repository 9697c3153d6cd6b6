/*
 * Keeps a horizontally scrolling field of clouds in two layers, top and bottom, each with its own
 * density and shift. The field holds as many clouds as the denser layer needs, and the surplus
 * over the sparser layer fades by the alpha factor. Setters record a change and mark work pending,
 * and doValidate reruns only the pending rebuild, rebalance, fade or recolour. Clouds come from a
 * pool whose leading entries are the live clouds, an order that takeFromPool, addCloud and
 * releaseCloud keep together. tick moves each live cloud by the wind and wraps it around the
 * field's width.
 */
package app.landscape.cloud

import app.bridge.BuildFlags
import app.bridge.ErrorReporter
import app.bridge.FloatRange
import log.Log2
import math.FloatUtils
import random.ShuffledPool
import rand.Random2
import rs.lib.mp.color.ColorTransform
import rs.lib.mp.gl.display.Box
import rs.lib.mp.pixi.TextureAtlas
import util.TextBreaker as IndexFormat
import kotlin.math.max
import kotlin.math.min

class CloudField(private val atlas: TextureAtlas, private val textureNamePrefix: String, count: Int) : Box() {
    private var topDensity = 0.5f
    private var topShift = 0f
    private var bottomDensity = 0.5f
    private var bottomShift = 0f
    private var topCount = 0
    private var bottomCount = 0
    private var initialized = false
    /**
     * These three flags read true when their work is done: setters set one false and invalidate,
     * and doValidate sets it true as it runs the matching update.
     */
    private var alphaDirty = false
    private var layoutDirty = false
    private var colorDirty = false
    private val clouds = ArrayList<Cloud>()
    /**
     * Every cloud created so far, live or free; its first clouds.size entries are the live clouds
     * and the rest wait for reuse.
     */
    private val pool = ArrayList<Cloud>()
    private var alphaFactor = 1f
    /**
     * Live clouds whose alpha follows the alpha factor; updateAlpha touches only these.
     */
    private val activeClouds = ArrayList<Cloud>()
    /**
     * Horizontal movement per 1000 time units before depth scaling; a negative value moves clouds
     * left.
     */
    private var speed = -12f
    private val random = ShuffledPool(count, count, count)
    /**
     * Added to the field height in setSize to give the container's depth.
     */
    private val depth = 400f
    private var zRange = FloatRange(1000f, 20000f)
    private var pseudoZScale = 1f
    /**
     * One color transform shared by every cloud; takeFromPool and updateLight apply it.
     */
    private val colorTransform = ColorTransform.create()
    private val cloudContainer = Box()
    private val ticker = CloudSpawner(this)

    init {
        this.name = "ClassicCloudField"
        this.addChild(cloudContainer)
    }

    /**
     * Moves one cloud by speed times elapsed time in thousandths times its depth scale, e.g. speed
     * -12, delta 500, scale 2 gives dx -12. A cloud whose right edge passes -width/2 jumps to
     * width/2, and one whose left edge passes width/2 jumps to just left of -width/2, so clouds
     * loop across the field in either direction.
     */
    private fun applyWind(cloud: Cloud, delta: Float) {
        val dx = speed * (delta / 1000) * this.pseudoScale(cloud.getPseudoZ())
        var newX = cloud.getX() + dx
        val right = cloud.getX() + cloud.getWidth() + dx
        val invalid = -this.getWidth() / 2
        when {
            right < invalid -> {
                newX = this.getWidth() / 2
            }
            cloud.getX() + dx > this.getWidth() / 2 -> {
                newX = -this.getWidth() / 2 - cloud.getWidth()
            }
        }
        if (newX != cloud.getX()) {
            cloud.setX(newX)
        }
    }

    /**
     * Full rebuild: dropping all clouds also zeroes both counts, so rebalanceClouds cannot take
     * its early return and creates, fades and colours everything afresh.
     */
    private fun refresh() {
        this.removeAllClouds()
        this.rebalanceClouds()
        this.updateAlpha()
        this.updateLight()
    }

    private fun addCloud(cloud: Cloud) {
        this.cloudContainer.addChild(cloud)
        this.clouds.add(cloud)
    }

    private fun rebalanceClouds() {
        // Each layer's count uses the container height less that layer's shift.
        val topCloudHeight = this.cloudContainer.getHeight() - this.topShift
        val topCount = this.countClouds(this.topDensity, topCloudHeight)
        val bottomCloudHeight = this.cloudContainer.getHeight() - this.bottomShift
        val bottomCount = this.countClouds(this.bottomDensity, bottomCloudHeight)
        // If neither count changed and the field holds that many clouds, nothing moves. This keeps
        // clouds steady across repeated validations; clouds that setSize filled in are counted.
        if (this.topCount == topCount && this.bottomCount == bottomCount && clouds.size == max(topCount, bottomCount)) return
        this.topCount = topCount
        this.bottomCount = bottomCount
        val newCount = max(topCount, bottomCount)
        // E.g. top 10 and bottom 4 give newCount 10 and minCount 4, so 6 clouds fade.
        val minCount = min(topCount, bottomCount)
        var i = 0
        // clouds that fade while the top and bottom layers blend into each other
        val fadeCount = newCount - minCount
        // First pass keeps only clouds still fading; one back at full alpha leaves the list. Every
        // entry must also be live, otherwise it throws.
        var n = activeClouds.size
        while (i < n) {
            val cloud = activeClouds[i]
            if (!clouds.contains(cloud)) {
                throw IllegalStateException("cloud is missing in myClouds")
            }
            if (cloud.getAlpha() == 1f) {
                activeClouds.removeAt(i)
                i--
                n--
            }
            i++
        }
        // Surplus goes first from the end of the fading list, reset to full alpha, so non-fading
        // clouds stay; any surplus left comes off the end of clouds.
        var removeCount = clouds.size - newCount
        if (removeCount < 0) {
            removeCount = 0
        }
        i = 0
        n = activeClouds.size
        while (i < n && removeCount != 0) {
            val cloud = activeClouds.removeAt(activeClouds.size - 1)
            if (!clouds.contains(cloud)) {
                throw RuntimeException("cloud is missing in myClouds")
            }
            releaseCloud(cloud)
            --removeCount
            cloud.setAlpha(1f)
            i++
        }
        if (removeCount > clouds.size) {
            throw RuntimeException("Unexpected removeCount=" + removeCount + ", myClouds.size()=" + clouds.size)
        }
        var x = 0
        while (x < removeCount) {
            this.releaseCloud(clouds[clouds.size - 1])
            ++x
        }
        // New clouds are placed for the layer with more clouds; a tie uses the bottom shift.
        val shift = if (this.topCount > this.bottomCount) this.topShift else this.bottomShift
        if (newCount > clouds.size) {
            i = 0
            val addCount = newCount - clouds.size
            while (i < addCount) {
                val cloud = this.obtainCloud()
                this.addCloud(cloud)
                // X spans from one cloud width left of -width/2 to one width right of width/2. Y
                // spans from -containerHeight up to -shift minus the cloud height, e.g. container
                // height 400, shift 10, cloud height 50, random 0.5 gives -60 - 170 = -230.
                val cloudX = -cloud.getWidth() + (this.getWidth() + cloud.getWidth() * 2) * Random2.defaultImpl.nextFloat() - this.getWidth() / 2
                val cloudY = -shift - cloud.getHeight() - (this.cloudContainer.getHeight() - shift - cloud.getHeight()) * Random2.defaultImpl.nextFloat()
                cloud.setX(cloudX)
                cloud.setY(cloudY)
                // New clouds fill the fading list first.
                if (activeClouds.size < fadeCount) {
                    activeClouds.add(cloud)
                }
                ++i
            }
        }
        // If the fading list is still short, each missing slot takes a live cloud not yet fading,
        // searching from a random index and wrapping round; when all live clouds already fade,
        // nothing is added.
        if (activeClouds.size < fadeCount) {
            i = 0
            val missingCount = fadeCount - activeClouds.size
            while (i < missingCount) {
                val start = (clouds.size * Random2.defaultImpl.nextFloat()).toInt()
                var i1 = 0
                val size = clouds.size
                while (i1 < size) {
                    val candidate = clouds[(start + i1) % size]
                    if (!activeClouds.contains(candidate)) {
                        activeClouds.add(candidate)
                        break
                    }
                    ++i1
                }
                ++i
            }
        }
    }

    /**
     * Releases clouds[0] once per live cloud, since each release shifts the list down.
     */
    private fun removeAllClouds() {
        for (i in 0 until this.clouds.size) {
            this.releaseCloud(clouds[0])
        }
        this.activeClouds.clear()
        this.topCount = 0
        this.bottomCount = 0
    }

    /**
     * Width times height over 20000 times density, truncated: width 1000, height 400, density 0.5
     * give 10. Zero or NaN density gives no clouds.
     */
    private fun countClouds(density: Float, height: Float): Int {
        when {
            density == 0f -> {
                return 0
            }
            density.isNaN() -> {
                Log2.i("MaggieCloudField.createClouds(), density is NaN")
                return 0
            }
            else -> {
                return (this.getWidth() * height / 20000 * density).toInt()
            }
        }
    }

    /**
     * The index from the shuffled pool, formatted and appended to the prefix, names the atlas
     * region for the new cloud.
     */
    private fun createCloud(): Cloud {
        val index = this.random.nextItem()
        val textureName = this.textureNamePrefix + IndexFormat.formatIndex(index)
        val bd = this.atlas.requireRegion(textureName)
        return Cloud(this, bd)
    }

    /**
     * Every obtained cloud starts opaque and visible at a fresh random depth in zRange, which also
     * sets its scale.
     */
    private fun obtainCloud(): Cloud {
        val cloud = takeFromPool()
        cloud.setAlpha(1f)
        cloud.setVisible(true)
        val pseudoZ = this.randomPseudoZ()
        cloud.setPseudoZ(pseudoZ)
        return cloud
    }

    /**
     * Linear in the random value: range 1000 to 20000 with random 0.5 gives 10500.
     */
    private fun randomPseudoZ(): Float {
        return this.zRange.getStart() + Random2.defaultImpl.nextFloat() * (this.zRange.getEnd() - this.zRange.getStart())
    }

    /**
     * Fading clouds get the alpha factor, or 1 minus it when the bottom layer has fewer clouds
     * than the top, e.g. factor 0.3 with top 10 and bottom 4 gives 0.7. A hidden fading cloud with
     * non-zero alpha is shown again and recoloured.
     */
    private fun updateAlpha() {
        var alpha = this.alphaFactor
        var i = 0
        if (this.bottomCount < this.topCount) {
            alpha = 1 - alpha
        }
        val n = this.activeClouds.size
        while (i < n) {
            val cloud = this.activeClouds[i]
            cloud.setAlpha(alpha)
            if (alpha != 0f && !cloud.isVisible()) {
                cloud.setVisible(true)
                cloud.setColorTransform(this.colorTransform)
            }
            ++i
        }
    }

    /**
     * Needed after CloudsPart rewrites the shared transform, so every live cloud picks up the new
     * values.
     */
    private fun updateLight() {
        var i = 0
        val n = this.clouds.size
        while (i < n) {
            val cloud = this.clouds[i]
            cloud.setColorTransform(this.colorTransform)
            ++i
        }
    }

    /**
     * Takes a live cloud out of clouds, the container and the fading list, and swaps it in the
     * pool with the last live slot, which after removal is the first free one. The cloud stays in
     * the pool for reuse and is not disposed.
     */
    private fun releaseCloud(cloud: Cloud) {
        var index = this.clouds.indexOf(cloud)
        this.clouds.removeAt(index)
        // the pool keeps the live clouds first, the released one goes right after them
        index = this.pool.indexOf(cloud)
        val last = this.clouds.size
        this.pool[index] = this.pool[last]
        this.pool[last] = cloud
        this.cloudContainer.removeChild(cloud)
        this.activeClouds.remove(cloud)
    }

    /**
     * Reuses the pool entry just past the live clouds, or creates a cloud, appends it and names it
     * by its 1-based pool position, e.g. the fourth is cloud_4. The caller must add it to clouds
     * right after so the pool order holds.
     */
    private fun takeFromPool(): Cloud {
        val i = this.clouds.size
        var cloud: Cloud
        if (this.pool.size > i) {
            cloud = this.pool[i]
            cloud.setVisible(true)
        } else {
            cloud = this.createCloud()
            cloud.name = "cloud_${this.pool.size + 1}"
            this.pool.add(cloud)
        }
        cloud.setColorTransform(this.colorTransform)
        return cloud
    }

    /**
     * Marks only the alpha update pending; clouds change at the next validation.
     */
    fun setAlphaFactor(factor: Float) {
        if (this.alphaFactor == factor) return
        this.alphaFactor = factor
        this.alphaDirty = false
        this.invalidate()
    }

    /**
     * Only clouds obtained later get depths from the new range; live clouds keep theirs.
     */
    fun setZRange(range: FloatRange) {
        if (this.zRange == range) return
        this.zRange = range
    }

    /**
     * Disposes every pooled cloud, live or free, unless already disposed, then empties all lists
     * before the base disposal.
     */
    override fun doDispose() {
        this.ticker.clear()
        for (i in 0 until this.pool.size) {
            val cloud = pool[i]
            if (!cloud.isDisposed()) {
                cloud.dispose()
            }
        }
        this.pool.clear()
        this.clouds.clear()
        this.activeClouds.clear()
        super.doDispose()
    }

    /**
     * The first validation does a full refresh and returns. After that, pending layout reruns
     * rebalance, alpha and light; otherwise pending alpha reruns only updateAlpha. The layout
     * branch leaves a pending alpha flag set, so updateAlpha runs again next time. Pending colour
     * is handled after either branch.
     */
    override fun doValidate() {
        when {
            !initialized -> {
                this.initialized = true
                this.refresh()
                return
            }
            !layoutDirty -> {
                this.layoutDirty = true
                this.rebalanceClouds()
                this.updateAlpha()
                this.updateLight()
            }
            !alphaDirty -> {
                this.alphaDirty = true
                this.updateAlpha()
            }
        }
        if (!this.colorDirty) {
            this.colorDirty = true
            this.updateLight()
        }
    }

    fun getSpeed(): Float {
        return this.speed
    }

    /**
     * CloudsPart calls this after writing into the array from getColorTransform, so the next
     * validation recolours every cloud.
     */
    public override fun invalidateColorTransform() {
        this.colorDirty = false
        this.invalidate()
    }

    /**
     * Stored as one product: 1 and 4000 give 4000, so a cloud at pseudoZ 1000 gets scale 4. Live
     * clouds keep their size until their depth is set again, but the wind uses the new value at
     * once.
     */
    fun setPseudoZScale(scale: Float, distance: Float) {
        this.pseudoZScale = scale * distance
    }

    fun getTicker(): CloudSpawner {
        return this.ticker
    }

    /**
     * The live list itself, so changes made through it bypass the pool order that releaseCloud
     * relies on.
     */
    fun getClouds(): ArrayList<Cloud> {
        return this.clouds
    }

    override fun getColorTransform(): FloatArray {
        return this.colorTransform
    }

    /**
     * Inversely proportional: doubling pseudoZ halves a cloud's scale and its wind speed.
     */
    fun pseudoScale(pseudoZ: Float): Float {
        return this.pseudoZScale / pseudoZ
    }

    /**
     * Accepts 0 to 1.5 for the top layer; other values are logged and ignored, and an equal value
     * changes nothing.
     */
    fun setDensity(density: Float) {
        if (density < 0f || density > 1.5) {
            Log2.i("Illegal argument value, density = $density")
            return
        }
        if (this.topDensity == density) {
            return
        }
        this.topDensity = density
        this.layoutDirty = false
        this.invalidate()
    }

    /**
     * Returns early when the size is unchanged. depth is the height plus 400 and becomes the
     * container's height. If no layout work is pending, the top layer is adjusted at once: clouds
     * above -depth are released while more remain than the new count, then missing clouds are
     * added at random X and at Y below -depth.
     */
    override fun setSize(valueWidth: Float, valueHeight: Float) {
        if (FloatUtils.isEqual(this.getWidth(), valueWidth) && FloatUtils.isEqual(this.getHeight(), valueHeight)) {
            return
        }
        var height = 0f
        var bumpY: Float
        super.setSize(valueWidth, valueHeight)
        val halfWidth = valueWidth / 2
        val depth = this.depth + valueHeight
        bumpY = -depth
        if (this.layoutDirty) {
            if (BuildFlags.debug && valueHeight < 0f) {
                val errorReport = ErrorReporter.Debug
                errorReport.setExtra("width", valueWidth)
                errorReport.setExtra("height", valueHeight)
                errorReport.report(IllegalStateException("height is less than zero"))
            }
            // drop surplus clouds that lie above the visible depth
            val surplusClouds = ArrayList<Cloud>()
            var cloudHeight = depth - topShift
            val count = countClouds(this.topDensity, cloudHeight)
            var i = 0
            val cloudList = clouds
            val cloudCount = cloudList.size
            while (i < cloudCount) {
                val candidate = cloudList[i]
                height = candidate.getY()
                // Stops marking once releasing the marked clouds would leave exactly count.
                if (surplusClouds.size + count < clouds.size) {
                    if (height < bumpY) {
                        surplusClouds.add(candidate)
                    }
                }
                ++i
            }
            for (i in 0 until surplusClouds.size) {
                releaseCloud(surplusClouds[i])
            }
            // Adds only while the container height is not NaN.
            if (!java.lang.Float.isNaN(cloudContainer.getHeight()) && count > clouds.size) {
                i = count - clouds.size
                for (j in 0 until i) {
                    val cloud = obtainCloud()
                    addCloud(cloud)
                    val cloudX = (-cloud.getWidth() + (valueWidth + cloud.getWidth() * 2) * Random2.defaultImpl.nextFloat()
                            - valueWidth / 2).toFloat()
                    cloudHeight = valueHeight - cloudContainer.getY()
                    if (cloudHeight <= 0f) {
                        Log2.i("yDelta < 0")
                    }
                    // With height 300 and container Y 100, Y falls between -depth and -depth +
                    // 200.
                    val cloudY = bumpY + cloudHeight * Random2.defaultImpl.nextFloat()
                    cloud.setX(cloudX)
                    cloud.setY(cloudY)
                }
            }
        }
        // Runs after the cloud pass, which therefore read the container's previous height and Y.
        this.cloudContainer.setBounds(halfWidth, valueHeight, valueWidth, depth)
    }

    fun setSpeed(value: Float) {
        speed = value
    }

    /**
     * time is the elapsed delta from the renderer ticker, not an absolute time.
     */
    fun tick(time: Long) {
        for (i in 0 until this.clouds.size) {
            this.applyWind(this.clouds[i], time.toFloat())
        }
    }

    /**
     * Shift cuts the layer's height in countClouds and lowers the top of the band new clouds are
     * placed in.
     */
    fun setTopShift(shift: Float) {
        if (this.topShift == shift) return
        this.topShift = shift
        this.layoutDirty = false
        this.invalidate()
    }

    /**
     * Same rules as setDensity, applied to the bottom layer.
     */
    fun setBottomDensity(density: Float) {
        if (density < 0f || density > 1.5) {
            Log2.i("Illegal argument value, density = $density")
            return
        }
        if (this.bottomDensity == density) return
        this.bottomDensity = density
        this.layoutDirty = false
        this.invalidate()
    }

    fun setBottomShift(shift: Float) {
        if (this.bottomShift == shift) return
        this.bottomShift = shift
        this.layoutDirty = false
        this.invalidate()
    }

    companion object Companion {}
}
