/*
 * Checks a DragonBones armature built by ArmatureFactory from skeleton data made in setUp. The
 * data describes a man with a Body bone, an Arm bone under it, and a two-loop wave animation on
 * the arm. One test plays the armature through an ArmatureController subclass, tracing arm
 * rotations and loop events at two time scales. Another checks that unknown bone, animation and
 * armature names fail. A third checks that a bone's image comes from a sprite tree and that hidden
 * parts are added by name on request.
 */
package dragonBones

import android.os.Handler
import android.os.Looper
import dragonBones.objects.AnimationData
import dragonBones.objects.ArmatureData
import dragonBones.objects.BoneData
import dragonBones.objects.DBTransform
import dragonBones.objects.DragonBonesData
import fb.MpFbDisplayObject
import fb.MpFbRegion
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.gl.dragonBones.ArmatureController
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.PixiTexture
import rs.lib.mp.pixi.SpriteTree
import rs.lib.mp.thread.ThreadController
import rs.lib.mp.thread.ThreadRegistry

@RunWith(RobolectricTestRunner::class)
class ArmatureTest {
    private lateinit var factory: ArmatureFactory

    /**
     * Builds the controller's armatures from the factory prepared in setUp.
     */
    private class Body(display: DisplayObjectContainer, private val factory: ArmatureFactory) : ArmatureController(display) {
        override fun buildArmature(key: String): Armature = factory.buildArmature(key)
    }

    @Before
    fun setUp() {
        // Registers the current thread with a controller on the main looper before any armature is
        // built.
        ThreadRegistry.register(ThreadController(Handler(Looper.getMainLooper())), Thread.currentThread())
        val man = ArmatureData("man")
        man.addBone(BoneData("Body", null, DBTransform(0f, -50f, 0f, 1f, 1f), "ManBody"))
        // Arm hangs under Body with a rest rotation of 0.5 radian, which the tests read back
        // before any frame plays, and it has no image of its own.
        man.addBone(BoneData("Arm", "Body", DBTransform(10f, 0f, 0.5f, 1f, 1f), null))
        // The arm swings by one radian over a second and back, twice.
        val wave = AnimationData("wave", 1000L, 2)
        wave.addFrame("Arm", 0L, DBTransform())
        wave.addFrame("Arm", 500L, DBTransform(0f, 0f, 1f, 1f, 1f))
        wave.addFrame("Arm", 1000L, DBTransform())
        man.addAnimation(wave)
        man.addAnimation(AnimationData("default", 0L, 0))
        val data = DragonBonesData("town")
        data.addArmatureData(man)
        factory = ArmatureFactory()
        factory.setSkeletonData(data)
    }

    @Test
    fun controllerPlaysTheSelectedArmatureByNameAsTimeAdvances() {
        val display = DisplayObjectContainer()
        val body = Body(display, factory)
        body.setAnimationName("wave")
        val armature = body.selectArmature("man")!!
        assertSame(display, armature.display.parent)
        val arm = armature.findBone("Arm")
        assertSame(armature.findBone("Body"), arm.parent)
        // Before playing, the arm shows only its bone's rest rotation.
        assertEquals(0.5f, arm.rotation, 1e-6f)

        val events = ArrayList<String>()
        armature.addEventListener("loopComplete", EventListener<Event> { events.add(it.type!!) })
        armature.addEventListener("complete", EventListener<Event> { events.add(it.type!!) })
        body.startAnimation()
        body.isPlay = true
        // Frames add to the rest value. At 250 ms the arm is halfway to the 500 ms key, so 0.5 +
        // 0.5 = 1. At 500 ms the full radian gives 1.5.
        body.advanceTime(250L)
        assertEquals(1f, arm.rotation, 1e-6f)
        body.advanceTime(250L)
        assertEquals(1.5f, arm.rotation, 1e-6f)

        // Twice the speed: 750 ms of the controller's time ends the first loop at 1500 ms.
        body.setTimeScale(2f)
        // At scale 2, this 375 ms advance moves the animation 750 ms, from 500 to 1250. The first
        // loop completes at 1000, and the arm is 250 ms into the second loop, again half a radian
        // above rest.
        body.advanceTime(375L)
        assertEquals(listOf("loopComplete"), events)
        assertEquals(0.5f + 0.5f, arm.rotation, 1e-6f)
        // 1000 ms at scale 2 is 2000 ms of animation, well past the end of the second loop. Both
        // loopComplete and complete fire, playback stops, and the arm is back at rest.
        body.advanceTime(1000L)
        assertEquals(listOf("loopComplete", "loopComplete", "complete"), events)
        assertFalse(armature.animation.isPlaying)
        assertEquals(0.5f, arm.rotation, 1e-6f)

        // Stopped, the armature taken off and chosen again is shown again.
        body.stopAnimation()
        // Selecting null detaches the armature's display. Selecting man again returns the same
        // armature instance and reattaches it.
        body.selectArmature(null)
        assertNull(armature.display.parent)
        assertSame(armature, body.selectArmature("man"))
        assertSame(display, armature.display.parent)
    }

    @Test
    fun unknownNamesAreRefused() {
        val armature = factory.buildArmature("man")
        // findBoneOrNull returns null for an unknown bone, while findBone, gotoAndPlay and
        // buildArmature fail on unknown names.
        assertTrue(armature.findBoneOrNull("Tail") == null)
        assertTrue(runCatching { armature.findBone("Tail") }.isFailure)
        assertTrue(runCatching { armature.animation.gotoAndPlay("run") }.isFailure)
        assertTrue(runCatching { factory.buildArmature("dog") }.isFailure)
    }

    @Test
    fun boneImageComesFromTheSpriteTreeAndIsDressedByPartName() {
        val renderer = MpPixiRenderer("test")
        val texture = PixiTexture(renderer.textureManager, 0)
        renderer.textureManager.textures.add(texture)
        fun image(name: String, visible: String?) = MpFbDisplayObject(name = name, type = "image", x = 0.0, y = 0.0,
            visible = visible, region = MpFbRegion(0f, 0f, 8f, 8f))
        // Parts with a visible attribute are left out of the image until they are asked for.
        val body = MpFbDisplayObject(name = "ManBody", visible = "true",
            children = listOf(image("coat", "false"), image("torso", null), image("scarf", "false")))
        // The tree's root holds ManBody, the image name given to the Body bone in setUp.
        factory.setSpriteTree(SpriteTree(texture, MpFbDisplayObject(children = listOf(body))))

        val bone = factory.buildArmature("man").findBone("Body")
        val image = bone.display as DisplayObjectContainer
        // Coat and scarf have visible false and torso has no visible attribute, so torso alone
        // starts in the image.
        assertEquals(listOf("torso"), image.children.map { it.name })
        val coat = bone.addWithLight("coat", 0x808080)
        bone.addDob("scarf")
        // Coat lands before torso and scarf after it, which is their order in the sprite tree
        // rather than the order of the calls.
        assertEquals(listOf("coat", "torso", "scarf"), image.children.map { it.name })
        // addWithLight returns the added part with the color it was given.
        assertEquals(0x808080, coat.color)
        assertNull(bone.getFbChildByName("hat"))
        // For a name missing from the sprite tree, getFbChildByName and addDobOrNull give null,
        // while addDob fails.
        assertNull(bone.addDobOrNull("hat"))
        assertTrue(runCatching { bone.addDob("hat") }.isFailure)
    }
}
