/*
 * Spawns and animates bursts of gift particles around a Moroz actor. launchGifts() first makes
 * sure there is a particle container placed just above Moroz in its parent. It then creates a
 * random number of boxes, stripes or stars at Moroz's origin, each with random colour, size, speed
 * and spin. Particles add and remove themselves from the shared list through particleStarted and
 * particleStopped. tick() forwards time only to the particles in that list. scale is recomputed on
 * each launch and read by the particles for gravity and thresholds.
 */
package yo.lib.gl.town.man.moroz

import random.MathUtil
import rand.Random2
import rs.lib.mp.gl.actor.Actor2d
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.MutablePoint
import yo.lib.gl.stage.landscape.ParticleManager
import kotlin.math.PI
import kotlin.math.floor
import kotlin.math.pow

class GiftParticleHost(private val moroz: Moroz) {
    @JvmField
    var particleManager: ParticleManager? = null
    var scale = 1f
    /**
     * Base downward acceleration in px/ms² (0.0004); particles multiply it by scale.
     */
    var groundAcceleration = 0.02f.pow(2)
    private val particles = ArrayList<GiftParticle>()
    private var particleContainer: DisplayObjectContainer? = null
    private val tempPoint = MutablePoint()

    fun dispose() {
        if (particleContainer != null) {
            particleContainer = null
        }
    }

    fun dropParticleContainer() {
        particleContainer = null
    }

    fun launchGifts() {
        var particleContainer = this.particleContainer
        // The container is rebuilt when there is none or it has been detached, for example after
        // Moroz exits.
        if (particleContainer?.parent == null) {
            val parent = this.moroz.requireParent()
            val index = parent.children.indexOf(this.moroz)
            particleContainer = DisplayObjectContainer()
            this.particleContainer = particleContainer
            particleContainer.name = "particleContainer"
            // The pseudo-Z sits midway to the next sibling's Z, so Moroz at 10 with a neighbour at
            // 14 gives 12. Without a next sibling or with a NaN Z, it is Moroz's Z plus 1.
            var pseudoZ = this.moroz.getWorldZ() + 1
            if (index < parent.children.size - 1) {
                val nextDo = parent.getChildAt(index + 1)
                val nextZ = Actor2d.getDobZ(nextDo)
                if (!nextZ.isNaN()) {
                    pseudoZ = this.moroz.getWorldZ() + (nextZ - this.moroz.getWorldZ()) / 2
                }
            }

            particleContainer.setPseudoZ(pseudoZ)
            parent.addChildAt(particleContainer, index + 1)
        }

        val pc = particleContainer
        this.tempPoint.x = 0.0f
        this.tempPoint.y = 0.0f
        val launchPointAt = pc.globalToLocal(this.moroz.localToGlobal(this.tempPoint))
        // 0.35 is the reference size, so a Moroz at that effective scale gives the particles scale
        // 1.
        this.scale = this.moroz.getScale() * this.moroz.vectorScale / 0.35f
        val totalCount = MathUtil.randomIntInRange(app.bridge.IntRange(8, 20))
        val maxUpVelocity = 150
        val speedN = 200
        var count = totalCount
        val r = Random2.Default
        val rr = r.nextFloat()
        // One burst in ten is stars only. The speed factor is normally 0.8 to 1.2. Otherwise 10%
        // of bursts use 1.5 with 20 gifts and, failing that, 5% use 2.5 with 28, which replaces
        // the random count.
        val version = if (rr.toDouble() < 0.1) 2 else 1
        var theTypeSpeedScale = (0.8 + r.nextFloat() * 0.4).toFloat()
        if (r.nextFloat().toDouble() < 0.1) {
            theTypeSpeedScale = 1.5f
            count = 20
        } else if (r.nextFloat().toDouble() < 0.05) {
            theTypeSpeedScale = 2.5f
            count = 28
        }

        val maxHorizontalVelocity = 50
        val speedMetersPerSecond = 1000.0f

        var particle: GiftParticle? = null
        for (i in 0 until count) {
            var extraUpVelocity = 0f
            val random = r.nextFloat()
            when (version) {
                1 -> {
                    // In a mixed burst, each gift has a 30% chance of being a box, 60% a stripe
                    // and 10% a star.
                    if (random < 0.3) {
                        particle = this.randomiseGiftBox()
                        extraUpVelocity = 20.0f
                    } else if (random < 0.9) {
                        particle = this.randomiseGiftStripe()
                    } else {
                        particle = this.randomiseGiftStar()
                    }
                }
                2 -> {
                    particle = this.randomiseGiftStar()
                }
            }

            checkNotNull(particle)
            particle.x = launchPointAt.x
            particle.y = launchPointAt.y
            // extraUpVelocity adds to the horizontal speed here. With extra 20, a random 0.5 and
            // factor 1, the result is (20 + 25) / 1000 = 0.045 px/ms at scale 1, with a coin flip
            // for direction.
            particle.xSpeed = ((extraUpVelocity + r.nextFloat() * maxHorizontalVelocity.toFloat() * theTypeSpeedScale) / speedMetersPerSecond * this.scale)
            if (r.nextFloat().toDouble() < 0.5) {
                particle.xSpeed = -particle.xSpeed
            }

            // A negative ySpeed means upward; at factor 1 and scale 1 it ranges from 0.15 to 0.35
            // px/ms.
            particle.ySpeed = ((-(maxUpVelocity + r.nextFloat() * speedN * theTypeSpeedScale) / speedMetersPerSecond * this.scale))
            // Each gift lands up to 10 px times scale below the launch point, so the pile spreads
            // in depth.
            particle.yGround = launchPointAt.y + r.nextFloat() * 10 * this.scale
            particle.rotation = (r.nextFloat().toDouble() * PI * 2.0f.toDouble()).toFloat()
            pc.addChild(particle.mc)
            this.particleManager?.add(particle.mc)
            particle.start()
        }
    }

    fun particleStarted(p: GiftParticle) {
        particles.add(p)
    }

    fun particleStopped(p: GiftParticle) {
        // Only running particles are in the list, and stop() calls this before clearing running.
        val i = particles.indexOf(p)
        particles.removeAt(i)
    }

    fun tick(dt: Long) {
        var i = 0
        var n = particles.size
        // A particle that stops removes itself during tick, so i and n both step back and the item
        // shifted into slot i is not skipped.
        while (i < n) {
            val particle = particles[i]
            particle.tick(dt)
            if (!particle.running) {
                n--
                i--
            }
            i++
        }
    }

    private fun randomiseGiftBox(): GiftParticle {
        var actor = this.moroz.streetLife.actorsSpriteTree.requireDisplayObject("GiftBox") as DisplayObjectContainer
        var ribbon = actor.getChildByName("ribbon")
        var body = actor.getChildByName("body")
        var colors = GIFT_BOX_COLORS
        var r = Random2.Default
        // Colours come in body and ribbon pairs; a random 0.7 gives floor(4.2) * 2 = 8, so entries
        // 8 and 9 are used.
        val i = floor(r.nextFloat() * colors.size / 2.0f).toInt() * 2
        body.setColor(colors[i])
        ribbon.setColor(colors[i + 1])
        val scale = ((0.4 + 0.4 * r.nextFloat()) * this.moroz.getScale()).toFloat()
        actor.setScaleX(scale)
        actor.setScaleY(scale)
        val particle = GiftParticle(this, actor)
        particle.box = true
        particle.elasticity = (0.4 + 0.0 * r.nextFloat()).toFloat()
        return particle
    }

    private fun randomiseGiftStar(): GiftParticle {
        var actor = this.moroz.streetLife.actorsSpriteTree.requireDisplayObject("GiftStar") as DisplayObjectContainer
        actor.setColor(0xffe868)
        var r = Random2.Default
        val star = ((0.3 + 0.4 * r.nextFloat()) * this.moroz.getScale()).toFloat()
        actor.setScaleX(star)
        actor.setScaleY(star)
        val particle = GiftParticle(this, actor)
        particle.box = false
        particle.elasticity = (0.4 + 0.1 * r.nextFloat()).toFloat()
        return particle
    }

    private fun randomiseGiftStripe(): GiftParticle {
        var actor = this.moroz.streetLife.actorsSpriteTree.requireDisplayObject("GiftStripe") as DisplayObjectContainer
        val colors = GIFT_BOX_COLORS
        actor.setColor(MathUtil.randomInt(colors))
        var r = Random2.Default
        val star = ((0.3 + 0.2 * r.nextFloat()) * this.moroz.getScale()).toFloat()
        actor.setScaleX(star)
        actor.setScaleY(star)
        val particle = GiftParticle(this, actor)
        particle.stripe = true
        particle.elasticity = 0.2f
        particle.stripeRotationSpeed = 0.0f
        return particle
    }

    companion object {
        private const val STAR_YELLOW = 0xffe868
        private val GIFT_BOX_COLORS = intArrayOf(
            0x11C4FF,
            0x84E1FF,
            0xFF7BB9,
            0xFFCCC7,
            0x73DC4A,
            0x9AEF79,
            0xFFA500,
            0xFFCA68,
            0xFEE558,
            0xFFF5C0,
            0xFFFFFF,
            0xDC6262
        )
        
        private const val RANDOM = 1
        private const val STARS = 2
    }

}
