package bird

import app.sound.SoundManager
import rand.Random2
import rs.lib.mp.color.ColorTransform
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.MovieClip
import rs.lib.mp.pixi.RegionImage
import timing.Ticker

/**
 * A small flock of birds flapping across a strip of the sky: [variant] birds, each a clip of the
 * wing frames, fly along the strip set by [setRange] and come back in from the other side. They
 * move only while [isPlay] and take their colour from [colors] (call [ctvUpdated] after a change).
 * The flock makes no sound of its own; [soundManager] is the landscape's, for the callers' use.
 */
class FlyingBird(private val images: Array<RegionImage>, val soundManager: SoundManager) : DisplayObjectContainer() {
    /** Size of one bird. */
    var width = 20f
    var height = 20f

    /** Pixels per 1/60 s of flight. */
    var speed = 1f

    /** Number of birds in the flock. */
    var variant = 1
        set(value) {
            field = value
            if (isStarted) populate()
        }

    var isPlay = false

    /** Colour transform of every bird. */
    val colors: FloatArray = ColorTransform.create()

    private var rangeWidth = 0f
    private var rangeHeight = 0f
    private var isStarted = false
    private val birds = ArrayList<Bird>()
    private var ticker: Ticker? = null

    private class Bird(val clip: MovieClip, var x: Float, var y: Float, val dy: Float)

    fun setRange(width: Int, height: Float) {
        rangeWidth = width.toFloat()
        rangeHeight = height
    }

    fun start() {
        isStarted = true
        populate()
    }

    fun ctvUpdated() {
        for (bird in birds) bird.clip.setColorTransform(colors)
    }

    private fun populate() {
        while (birds.size > variant) removeChild(birds.removeAt(birds.size - 1).clip)
        val random = Random2
        while (birds.size < variant) {
            val clip = MovieClip(images)
            clip.fps = 8f + 4f * random.nextFloat()
            val imageWidth = images[0].region.width
            val scale = if (imageWidth > 0) width / imageWidth else 1f
            clip.scaleX = scale
            clip.scaleY = scale
            val bird = Bird(clip, random.nextFloat() * rangeWidth, random.nextFloat() * rangeHeight, random.nextFloat() - 0.5f)
            clip.setColorTransform(colors)
            birds.add(bird)
            addChild(clip)
            place(bird)
        }
    }

    private fun place(bird: Bird) {
        bird.clip.x = bird.x
        bird.clip.y = bird.y
    }

    private val tick = object : EventListener<Event> {
        override fun onEvent(value: Event) {
            if (!isPlay) return
            val steps = (ticker?.deltaMs ?: 0L) / (1000f / 60f)
            for (bird in birds) {
                bird.x += speed * steps
                // Past the right end of the strip a bird comes back in from the left.
                if (bird.x > rangeWidth + width) bird.x = -width
                bird.y = (bird.y + bird.dy * steps * 0.2f).coerceIn(0f, rangeHeight)
                place(bird)
            }
        }
    }

    override fun doStageAdded() {
        super.doStageAdded()
        val t = requireStage().renderer.ticker
        ticker = t
        t.onTick.add(tick)
    }

    override fun doStageRemoved() {
        ticker?.onTick?.remove(tick)
        ticker = null
        super.doStageRemoved()
    }
}
