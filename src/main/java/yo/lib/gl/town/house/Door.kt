/*
 * Makes a house door tappable. A tap on the front or back clip toggles the open state, drives one
 * or two sliding controllers and plays an open or close sound panned by the door's screen
 * position. When the room light switches, the door swaps between day and night clips, moves its
 * tap listeners onto the visible clips and recolours them. attach must run before isOpened is set,
 * and enterScreenPoint must be assigned before a tap or spawnMan. Actors added through the door
 * live in the current clip and are removed and disposed on detach.
 */
package yo.lib.gl.town.house

import log.Log2
import rand.Random2
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.display.TapListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.MutablePoint
import rs.lib.mp.pixi.PixiEvent
import rs.lib.mp.pixi.Rect2
import rs.lib.mp.pixi.TextureBitmap
import yo.lib.gl.town.man.Man
import yo.lib.mp.gl.landscape.actor.LandscapeActor

/**
 * name is used to find the optional host child clip and the back clips name_back and
 * name_back_night.
 */
open class Door @JvmOverloads constructor(room: Room, private val name: String = "door") : RoomChild(room) {
    @JvmField
    var closeSoundName:String? = null
    val controller = SlidingDoor()
    /**
     * The visible front clip, day or night. It is set only by updateCurrent, so updateDoors,
     * addActor and doUpdateLight throw until the first attach.
     */
    lateinit var currentMc: DisplayObjectContainer
        private set
    @JvmField
    var enterRadius = 0
    lateinit var enterScreenPoint: MutablePoint
    var isAttached = false
        private set
    private val actors = ArrayList<LandscapeActor>()
    private var currentBackMc: DisplayObject? = null
    @JvmField
    var openSoundName: String? = null

    private var hitArea: Rect2? = null
    /**
     * While true, taps are ignored. spawnMan sets it, and other code must clear it before taps
     * toggle the door again.
     */
    var isBusy = false
    private val tapListener = TapListener()
    private val tapBackListener = TapListener()
    var isOpened = false
        set(value) {
            if (this.isDisposed) {
                return
            }
            if (!isAttached) {
                throw IllegalStateException("Door is not attached")
            }
            if (field == value) {
                return
            }

            field = value
            this.updateDoors()
        }

    private lateinit var hostMc:DisplayObjectContainer

    val leftController = SlidingDoor()

    private val tempPoint = MutablePoint()
    /**
     * Swaps clips and listeners first, then recolours, because doUpdateLight reads the clips that
     * the swap just chose.
     */
    private val onRoomLightSwitch:EventListener<Any?> = object:EventListener<Any?> {
        override fun onEvent(event: Any?) {
            val event = event as Event?
            reflectRoomLight()
            doUpdateLight()
        }
    }

    init {
        this.leftController.pivotAxis = 1
        room.light.onSwitch.add(onRoomLightSwitch)
    }

    private val onTap:TapListener.Handler2 = object:TapListener.Handler2() {
        override fun handle(e:PixiEvent?) {
            if (this@Door.isBusy) {
                return
            }
            // The sound follows the new state: opening plays openSoundName, closing plays
            // closeSoundName.
            val opened = !isOpened
            isOpened = opened
            makeTapSound(opened)
        }
    }

    private fun makeTapSound(opened:Boolean) {
        val soundPool = room.house.landscapePart.context.getSoundPool()
        if (soundPool == null) {
            return
        }
        val soundName = if (opened) openSoundName else closeSoundName
        // Maps the entry point's x from 0..screen width onto -1..1. For example, x at a quarter of
        // the width gives -0.5. The volume is fixed at 0.2.
        val pan = enterScreenPoint.x / room.house.landscapePart.view.getScreenWidth() * 2 - 1
        soundPool.playSound("yolib/" + soundName, .2f, pan)
    }

    private fun reflectRoomLight() {
        val lightOn = room.light.on
        updateCurrent(lightOn)
        updateCurrentBack(lightOn)
    }

    private fun updateCurrent(lightOn: Boolean) {
        // The day clip is required. If a night clip exists, exactly one of the two is shown and
        // the shown one becomes current; otherwise the day clip is always current.
        var mc = checkNotNull(hostMc.getChildByNameOrNull("door_day") as DisplayObjectContainer?)
        val nightMc = hostMc.getChildByNameOrNull("door_night") as DisplayObjectContainer?
        if (nightMc != null) {
            mc.setVisible(!lightOn)
            nightMc.setVisible(lightOn)
            if (lightOn) {
                mc = nightMc
            }
        }
        // Returning on an unchanged clip keeps the tap listener from being attached twice, and it
        // also skips the updateDoors call below.
        if (this::currentMc.isInitialized && this.currentMc == mc) {
            return
        }

        if (this.tapListener.isAttached) {
            this.tapListener.detach()
        }
        this.currentMc = mc
        if (this.hitArea == null) {
            val b = MutablePoint()
            DisplayUtil.getTotalBounds(this.hostMc, b)
            this.hitArea = Rect2(0f, 0f, b.x, b.y)
        }
        mc.setInteractive(true)
        tapListener.attach(mc, this.onTap)
        updateDoors()
    }

    private fun updateCurrentBack(lightOn: Boolean) {
        val rootMc = room.house.mc
        var dayMc = rootMc.getChildByName(this.name + "_back") as DisplayObjectContainer?
        if (dayMc == null) {
            throw IllegalStateException("door back not found, name=" + this.name)
        }
        // Both back clips are required; unlike the front, the back has no day-only fallback.
        val nightBackMc = checkNotNull(rootMc.getChildByName(this.name + "_back_night") as DisplayObjectContainer?)
        dayMc!!.setVisible(!lightOn)
        nightBackMc.setVisible(lightOn)
        var nextBackMc = dayMc
        if (lightOn) {
            nextBackMc = nightBackMc
        }
        if (this.currentBackMc == nextBackMc) {
            return
        }
        // currentBackMc is non-null only while tapBackListener is attached, so the listener is
        // detached only when it is actually on a clip.
        if (currentBackMc != null) {
            this.tapBackListener.detach()
        }
        this.currentBackMc = nextBackMc
        nextBackMc!!.setInteractive(true)
        this.tapBackListener.attach(nextBackMc, this.onTap)
    }

    private fun updateDoors() {
        // A single "door" panel and a "door_right" panel both use controller, and door_right wins
        // when both exist. "door_left" uses leftController, whose pivot axis is 1. Any panel that
        // is missing is skipped.
        var door = currentMc.getChildByNameOrNull("door")
        val leftDoor = currentMc.getChildByNameOrNull("door_left")
        val rightDoor = currentMc.getChildByNameOrNull("door_right")
        if (rightDoor != null) {
            door = rightDoor
        }
        if (door != null) {
            controller.setDob(door)
            if (this.isOpened) {
                controller.open()
            } else {
                controller.close()
            }
        }
        if (leftDoor != null) {
            leftController.setDob(leftDoor)
            if (this.isOpened) {
                leftController.open()
            } else {
                this.leftController.close()
            }
        }
    }

    fun addActor(actor: LandscapeActor) {
        this.currentMc.addChildAt(actor, 0)
        this.actors.add(actor)
    }

    override fun attach() {
        this.isAttached = true
        this.hostMc = room.house.mc
        // If the house clip has a child named after the door, that child becomes the host for the
        // day and night clips; otherwise the house clip itself is the host.
        var mc = this.hostMc.getChildByNameOrNull(this.name) as DisplayObjectContainer?
        if (mc != null) {
            this.hostMc = mc
        }
        // detach took the tap listener off the current clip; it goes back on, and updateCurrent
        // moves it when the clip has changed.
        if (this::currentMc.isInitialized) tapListener.attach(currentMc, onTap)
        this.reflectRoomLight()
    }

    override fun detach() {
        this.isAttached = false
        // Each pass takes the last actor, and removeActor shrinks the list, so the loop empties
        // the list from the end. An actor that is already disposed is logged but still removed and
        // disposed again.
        for (i in 0..this.actors.size -1) {
            val actor = this.actors[this.actors.size - 1]
            if (actor.isDisposed) {
                Log2.i("Door.dispose(), actor is disposed, actor=" + actor)
            }
            this.removeActor(actor)
            actor.dispose()
        }
        this.tapListener.detach()
        if (this.currentBackMc != null) {
            this.tapBackListener.detach()
        }
        this.currentBackMc = null
    }

    override fun dispose() {
        room.light.onSwitch.remove(this.onRoomLightSwitch)
        this.controller.dispose()
        this.leftController.dispose()
        super.dispose()
    }

    override protected fun doPlay(value: Boolean) {
        this.controller.setPlay(value)
        this.leftController.setPlay(value)
    }

    override protected fun doUpdateLight() {
        // The door, left, right and top panels are each either a single bitmap, recoloured whole,
        // or a container with a body and an optional glass. The body takes ct. The glass, and the
        // back clip below, take airCt instead while the light is on.
        val lightOn = this.room.light.on
        val dayMc = currentMc.getChildByNameOrNull("door")
        var dayLeftMc = currentMc.getChildByNameOrNull("door_left")
        var dayRightMc = currentMc.getChildByNameOrNull("door_right")
        var dayTopMc = currentMc.getChildByNameOrNull("door_top")
        var body: DisplayObject?
        var glass: DisplayObject? = null
        if (dayMc != null) {
            if (dayMc is TextureBitmap) {
                body = dayMc
                glass = null
            } else {
                val bodyMc = dayMc as DisplayObjectContainer
                body = bodyMc.getChildByNameOrNull("body")
                if (body != null) glass = bodyMc.getChildByNameOrNull("glass") else glass = null
            }
            if (body == null) {
                throw IllegalStateException("Required value was null.")
            }
            body.setColorTransform(ct)
            glass?.setColorTransform(if (lightOn) airCt else ct)
        }

        // The frame is looked up on the host first and then on the current clip; if neither has
        // one, the frame is skipped.
        val dayFrameMc = hostMc.getChildByNameOrNull("door_frame") as TextureBitmap?
            ?: currentMc.getChildByNameOrNull("frame") as TextureBitmap?
        dayFrameMc?.setInteractive(false)
        if (dayLeftMc != null) {
            if (dayLeftMc is TextureBitmap) {
                body = dayLeftMc
                glass = null
            } else {
                val bodyMc = dayLeftMc as DisplayObjectContainer
                body = bodyMc.getChildByNameOrNull("body")
                if (body != null) {
                    glass = bodyMc.getChildByNameOrNull("glass")
                } else {
                    glass = null
                }
            }
            if (body == null) {
                // Unlike the other panels, a left panel without a body only logs and returns, so
                // the right, top, frame and back recolouring does not happen.
                Log2.i("Door, body is null")
                return
            }
            body.setColorTransform(ct)
            glass?.setColorTransform(if (lightOn) airCt else ct)
        }

        if (dayRightMc != null) {
            if (dayRightMc is TextureBitmap) {
                body = dayRightMc
                glass = null
            } else {
                val bodyMc = dayRightMc as DisplayObjectContainer
                body = bodyMc.getChildByNameOrNull("body")
                if (body != null) {
                    glass = bodyMc.getChildByNameOrNull("glass")
                } else {
                    glass = null
                }
            }
            if (body == null) {
                throw IllegalStateException("Required value was null.")
            }
            body.setColorTransform(ct)
            glass?.setColorTransform(if (lightOn) airCt else ct)
        }
        if (dayTopMc != null) {
            if (dayTopMc is TextureBitmap) {
                body = dayTopMc
                glass = null
            } else {
                val bodyMc = dayTopMc as DisplayObjectContainer
                body = bodyMc.getChildByNameOrNull("body")
                if (body != null) glass = bodyMc.getChildByNameOrNull("glass") else glass = glass
            }
            if (body == null) {
                throw IllegalStateException("Required value was null.")
            }
            body.setColorTransform(ct)
            glass?.setColorTransform(if (lightOn) airCt else ct)
        }
        dayFrameMc?.setColorTransform(ct)
        currentBackMc?.setColorTransform(if (lightOn) airCt else ct)
    }

    fun removeActor(actor: LandscapeActor) {
        val parent = actor.parent
        if (parent != null) {
            parent.removeChild(actor)
        }
        this.actors.remove(actor)
    }

    fun spawnMan(man: Man) {
        // Moves a man from the street into the doorway. It takes him out of street life, turns him
        // to face front, places him near the entry point, adds him to the current clip and marks
        // the door busy.
        if (man.streetLife.isChild(man)) {
            man.streetLife.removeActor(man)
        }
        man.isOutside = false
        man.manBody.selectArmature("Front")
        // For example, entry x 100, radius 10 and random value 0.25 give 100 + 20 × 0.25 = 105.
        this.tempPoint.x = this.enterScreenPoint.x + this.enterRadius * 2 * (0.5f - Random2.nextFloat())
        this.tempPoint.y = this.enterScreenPoint.y
        // The point is treated as local to the street container and converted to global
        // coordinates, then into currentMc's space, because the man becomes a child of currentMc.
        val global = man.streetLife.container.localToGlobal(this.tempPoint)
        val p = this.currentMc.globalToLocal(global)
        man.worldX = p.x.toFloat()
        man.worldY = p.y.toFloat()
        this.addActor(man)
        man.direction = 4
        this.isBusy = true
        man.bigThreat = true
        man.canDragUp = false
    }
}
