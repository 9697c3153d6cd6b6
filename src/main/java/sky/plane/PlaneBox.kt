/*
 * Sky layer that holds the live planes and decides when to spawn them. When its content becomes
 * visible and the sky is not overcast, the next layout spawns zero to two planes at random points
 * of their flights. While playing, a 60-second timer may add another plane, with a lower chance
 * once more than one is flying. Planes add and remove themselves through registerPlane and
 * unregisterPlane. Sky model deltas clear all planes when overcast begins, schedule a respawn when
 * it ends, and recolor the planes on landscape, air or light changes.
 */
package sky.plane

import timer.DelayTimer
import skyview.ClassicSky
import skyview.Sky
import skyview.SkyLayer
import app.bridge.ErrorReporter
import app.bridge.FloatRange
import log.Log2
import rand.Random2
import random.MathUtil
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import sky.SkyModelDelta

class PlaneBox(sky: Sky) : SkyLayer(sky) {
    private var spawnTimer = DelayTimer(60000)
    private val planes = ArrayList<Plane>()
    val classicSky: ClassicSky get() = sky as ClassicSky
    val planeCount: Int get() = planes.size
    private var wasVisible:Boolean = false
    private var layoutPending:Boolean = false
    private val trajectory = PlaneTrajectory(this)

    init {
        trajectory.setAngle(FloatRange(2f, 5f))
    }

    private fun computeDensityFactor():Float {
        // With two or more planes, a spawn tick succeeds only 25% of the time.
        return if (this.planes.size > 1) 0.25f else 1f
    }

    private val spawnListener: EventListener<Event?> = object : EventListener<Event?> {
        override fun onEvent(value: Event?) {
            // A stage is required because each new Plane's updateColors calls checkNotNull on it.
            if (stage == null) {
                ErrorReporter.report(IllegalStateException("getStage() is null"))
                return
            }
            val factor = this@PlaneBox.computeDensityFactor()
            val probability = Random2.Default.nextFloat()
            if (probability >= factor) return
            // A NaN width means the box has not been laid out, so no trajectory could be computed.
            if (this@PlaneBox.getWidth().isNaN()) {
                return
            }
            createPlane()
        }
    }

    private fun spawnPlanes() {
        val cond1 = Random2.Default.nextFloat()
        // 20% of the time no plane spawns. Otherwise 30% give two planes, so overall 24% spawn two
        // and 56% spawn one.
        if (cond1 < 0.2f) return
        val cond2 = Random2.Default.nextFloat()
        val amount = if (cond2 < 0.3f) 2 else 1

        for (i in 0 until amount) {
            val plane: Plane = createPlane()
            // A random seek puts the new planes partway through their flights, as if they were
            // already in the sky.
            plane.seek(Random2.Default.nextFloat())
        }
    }

    private fun updateLight() {
        for (i in 0 until this.planes.size) {
            val p = this.planes[i]
            p.updateColors()
        }
    }

    private fun removeAllPlanes() {
        // Each dispose unregisters plane 0 and shrinks the list, which ends the loop.
        while (this.planes.size != 0) {
            val p = this.planes[0]
            p.dispose()
        }
    }

    private fun createPlane(): Plane {
        // The constructor already registers the plane and starts its timer. Assigning path then
        // recomputes bounds from the trajectory at the current box size.
        val result = Plane(this)
        result.path = trajectory.computeBounds()
        val trace = result.trace
        // Trace width is 100 to 500.
        trace.setSize(Random2.Default.nextFloat() * 400f + 100f, trace.height)
        // Scale falls between 0.56 and 1.12.
        result.scale = MathUtil.randomBetween(0.4f, 0.8f) * 1.4f
        // Speed is 10 to 25 path units per second.
        result.duration = Random2.Default.nextFloat() * 15f + 10f
        result.setActive(true)
        addChild(result.container)
        return result
    }

    private fun shouldShowPlanes():Boolean {
        return !model.isOvercast
    }

    override fun doContentPlay(play: Boolean) {
        for (i in 0 until this.planes.size) {
            val p = this.planes[i]
            p.setActive(play)
        }
        if (play) {
            this.spawnTimer.start()
            // The listener is attached on play and detached on stop, so a paused sky spawns
            // nothing.
            this.spawnTimer.dispatcher.addListener(spawnListener)
        } else {
            this.spawnTimer.stop()
            this.spawnTimer.dispatcher.removeListener(spawnListener)
        }
    }

    override fun doContentVisible(visible:Boolean) {
        // Planes are rebuilt only when the layer becomes visible. The spawn is deferred to
        // doLayout through invalidate so that the box has its size by then.
        if (!visible) return
        wasVisible = shouldShowPlanes()
        layoutPending = wasVisible
        removeAllPlanes()
        invalidate()
    }
    override fun doDispose() {
        removeAllPlanes()
        spawnTimer.stop()
        super.doDispose()
    }

    override fun doLayout() {
        // The flag lets each visibility change or overcast transition spawn only once.
        if (layoutPending) {
            layoutPending = false
            if (wasVisible) spawnPlanes()
        }
    }

    override fun onDelta(e: DeltaEvent) {
        val delta = e.value as SkyModelDelta
        val showPlanes = shouldShowPlanes()
        // Acts only on transitions of the overcast state, not on every delta.
        if (wasVisible != showPlanes) {
            wasVisible = showPlanes
            if (!showPlanes) {
                this.removeAllPlanes()
            } else {
                layoutPending = true
                invalidate()
            }
        }
        if (!showPlanes) return
        // Without a landscape delta there is no lighting change to apply.
        val ld = delta.landscapeDelta?:return
        if (ld.allChanged || ld.airChanged || ld.lightChanged) {
            updateLight()
        }
    }
    fun addPlane() {
        createPlane()
    }

    fun registerPlane(a_: Plane) {
        this.planes.add(a_)
    }

    fun unregisterPlane(a_: Plane) {
        val index = this.planes.indexOf(a_);
        if (index == -1) {
            Log2.warn("planeRemoved(), plane not found")
            return
        }
        this.planes.removeAt(index)
    }
}
