/*
 * Keeps a bounded list of particle display objects and tints each particle's parent container by
 * its depth through the landscape context's color transform. When the list grows past
 * maxParticleCount, the oldest particle moves to a dissolving list and the tick listener is
 * registered on the renderer ticker. Each tick lowers the alpha of dissolving particles, detaches
 * those that reach zero and also removes emptied containers named PARTICLE_CONTAINER_NAME. A
 * landscape context listener re-tints all known containers when light changes. dispose unregisters
 * both listeners and calls clean.
 */
package yo.lib.gl.stage.landscape

import log.Log2
import rs.lib.mp.color.ColorTransform
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import landscape2.ChangeFlags as LandscapeContextDelta
import yo.lib.mp.gl.landscape.core.LandscapeView

class ParticleManager(private val landscapeView: LandscapeView) {
    private var isTicking: Boolean = false
    /**
     * Scratch color transform, refilled by findColorTransform for each container in turn before it
     * is assigned.
     */
    private val ct: FloatArray = ColorTransform.create()

    /**
     * Alpha lost per unit of ticker delta: at 1/1000, a particle at alpha 1 is removed once the
     * deltas add up to 1000.
     */
    var alphaSpeed = 1f / 1000f
    var maxParticleCount = 50
    private var containers = ArrayList<DisplayObjectContainer>()
    private var particles = ArrayList<DisplayObject>()

    private var dissolvingParticles = ArrayList<DisplayObject>()

    private val onLandscapeContextChange = object : EventListener<DeltaEvent> {
        override fun onEvent(e: DeltaEvent) {
            val delta = (e as DeltaEvent).value as LandscapeContextDelta
            if (delta.allChanged || delta.lightChanged) {
                updateLight()
            }
        }
    }

    init {
        landscapeView.context.changeEvent.add(onLandscapeContextChange)
    }

    fun dispose() {
        landscapeView.context.changeEvent.remove(onLandscapeContextChange)
        if (isTicking) {
            landscapeView.context.renderer.ticker.onTick.remove(tick)
            isTicking = false
        }
        clean()
    }

    private fun updateContainerLight(container: DisplayObject) {
        // Depth is pseudoZ divided by pixelsPerMeter; for example, pseudoZ 500 at 50 pixels per
        // meter gives 10, which is the distance passed to findColorTransform.
        val f = container.pseudoZ / landscapeView.projector.pixelsPerMeter
        landscapeView.context.findColorTransform(ct, f)
        container.colorTransform = ct
    }

    private fun updateLight() {
        val size = containers.size
        for (i in 0 until size) {
            val container = containers[i]
            updateContainerLight(container)
        }
    }

    fun add(dob: DisplayObject) {
        particles.add(dob)
        // The particle must already have a parent, and a null parent throws. Each parent is
        // recorded once and tinted the first time it is seen.
        val container = dob.parent ?: throw IllegalStateException("Required value was null.")
        if (containers.indexOf(container) == -1) {
            containers.add(container)
            updateContainerLight(container)
        }
        // Only one particle is retired per add; with a limit of 50, the 51st add moves the oldest
        // particle to the dissolving list.
        if (particles.size > maxParticleCount) {
            val p = particles.removeAt(0)
            dissolvingParticles.add(p)
            // The isTicking flag keeps the tick listener from being registered more than once.
            if (!isTicking) {
                landscapeView.context.renderer.ticker.onTick.add(tick)
                isTicking = true
            }
        }
    }

    /**
     * Detaches every live and dissolving particle and empties both lists. The containers list and
     * the ticker registration are left as they are; the tick handler unregisters itself on its
     * next run because the dissolving list is empty.
     */
    fun clean() {
        val size = particles.size
        for (i in 0 until size) {
            val p = particles[i]
            val parent = p.parent
            if (parent != null) {
                parent.removeChild(p)
                Log2.i("particle, removed, p=${p.name}")
            } else {
                Log2.i("particle, no parent, p=${p.name}")
            }
        }
        particles.clear()

        val size2 = dissolvingParticles.size
        for (i in 0 until size2) {
            val p = dissolvingParticles[i]
            p.parent?.removeChild(p)
        }
        dissolvingParticles.clear()

    }

    // Fades out the particles over the limit and removes particle containers left empty
    private val tick = object : EventListener<Event> {
        override fun onEvent(e: Event) {
            val frame = landscapeView.context.renderer.ticker
            val count = frame.delta
            var i = 0
            var n = dissolvingParticles.size
            while (i < n) {
                val p = dissolvingParticles[i]
                // The fade is scaled by frame delta, so the fade time does not depend on the frame
                // rate.
                var alpha = p.alpha - alphaSpeed * count
                if (alpha <= 0) {
                    dissolvingParticles.removeAt(i)
                    val container = p.parent
                    if (container != null) {
                        container.removeChild(p)
                        if (container.children.size == 0 && container.name ===
                            PARTICLE_CONTAINER_NAME) {
                            val index = containers.indexOf(container)
                            if (index == -1) {
                                Log2.i("container not found")
                            }
                            // The container is detached from its own parent and dropped from
                            // containers, so updateLight stops tinting it.
                            checkNotNull(container.parent).removeChild(container)
                            containers.removeAt(index)
                        }
                    }
                    // Stepping i and n back makes up for removeAt, so the element that shifted
                    // into slot i is not skipped.
                    i--
                    n--
                    alpha = 0f
                }
                p.alpha = alpha
                i++
            }

            // Once nothing is left dissolving, the listener unregisters itself, and the next add
            // past the limit registers it again.
            if (dissolvingParticles.size == 0) {
                landscapeView.context.renderer.ticker.onTick.remove(this)
                isTicking = false
            }
        }
    }

    companion object {
        const val PARTICLE_CONTAINER_NAME = "particleContainer"
    }
}
