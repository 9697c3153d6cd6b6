/*
 * Ties a house window, found by name, to its night and day display children within the house clip,
 * and keeps them in step with the room light. attach looks up those children, places any WindowBox
 * over the night back part and listens for light switches. reflectRoomLight then shows the night
 * parts and box when the light is on, or the day part when it is off. doUpdateLight sets colour
 * transforms and turns tap handling on or off by house luminance. A tap toggles the light with a
 * panned click sound unless the box takes the tap. setBox only stores the box, so it is added on
 * the next attach.
 */
package yo.lib.gl.town.house.window

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.display.TapListener
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.MutablePoint
import rs.lib.mp.pixi.PixiEvent
import yo.lib.gl.town.house.Room
import yo.lib.gl.town.house.RoomChild

open class Window(room: Room, private val name: String) : RoomChild(room) {
    /**
     * The front and day parts may be absent. The back part and its host are lateinit and must
     * exist once attach has run.
     */
    private var dayMc: DisplayObjectContainer? = null
    private var nightFrontMc: DisplayObjectContainer? = null

    private lateinit var nightHostBackMc: DisplayObjectContainer
    private lateinit var nightBackMc: DisplayObjectContainer
    private var myIsTouchListened = false
    private val tempPoint = MutablePoint()
    private val dayTapListener = TapListener()
    private val nightFrontTapListener = TapListener()
    private val nightBackTapListener = TapListener()

    /**
     * Place popups etc. in these boxes
     */
    private var box: WindowBox? = null

    /**
     * The tap asks for the opposite of the current light state. A box that returns true from
     * handleWindowTap stops both the sound and the switch.
     */
    private val onContentTap: TapListener.Handler2 = object : TapListener.Handler2() {
        override fun handle(e: PixiEvent?) {
            val on = !room.light.on
            val box1 = box
            if (box1 != null) {
                if (box1.handleWindowTap(on)) return
            }
            makeTapSound(on)
            room.light.setSelected(on)
        }
    }

    private val onRoomLightSwitch: EventListener<Any?> = object : EventListener<Any?> {
        override fun onEvent(e: Any?) {
            val e = e as Event?
            reflectRoomLight()
        }
    }

    /**
     * Pans the click by where the window sits across the landscape. The back part's local x 0 is
     * converted into landscape space and divided by landWidth to give a fraction. For example,
     * 0.25 gives pan 2*0.25-1 = -0.5. Returns silently when there is no sound pool.
     */
    internal fun makeTapSound(lightOn: Boolean) {
        val lv = room.house.landscapeView
        val soundPool = lv.context.getSoundPool() ?: return
        tempPoint.x = 0f
        val global = nightBackMc.localToGlobal(tempPoint)
        val x = lv.requireDob().globalToLocal(global).x / lv.landWidth
        var pan = (2 * x - 1).toFloat()
        soundPool.playSound("yolib/" + lightSwitchSoundName, 0.1f, pan, 0)
    }

    private fun reflectRoomLight() {
        nightFrontMc?.setVisible(room.light.on)
        nightBackMc.setVisible(room.light.on)
        box?.setVisible(room.light.on)
        dayMc?.setVisible(!room.light.on)
        doUpdateLight()
    }

    private fun setTouchListener(listen: Boolean) {
        // Skips repeat calls, so listeners are not attached or detached twice.
        if (myIsTouchListened == listen) return
        myIsTouchListened = listen
        nightFrontMc?.setInteractive(listen)
        nightBackMc.setInteractive(listen)
        dayMc?.setInteractive(listen)
        if (listen) {
            nightFrontMc?.let { nightFrontTapListener.attach(it, onContentTap) }
            nightBackTapListener.attach(nightBackMc, onContentTap)
            dayMc?.let { dayTapListener.attach(it, onContentTap) }
        } else {
            if (nightFrontMc != null) nightFrontTapListener.detach()
            nightBackTapListener.detach()
            dayTapListener.detach()
        }
    }

    override fun attach() {
        // windows_night is required. The front layer is optional, and back falls back to
        // windows_night itself when missing.
        val windowsNightMc = house.mc.getChildByName("windows_night") as DisplayObjectContainer
        val nightFrontMc = windowsNightMc.getChildByNameOrNull("front") as DisplayObjectContainer?
        if (nightFrontMc != null) {
            this.nightFrontMc = nightFrontMc.getChildByNameOrNull(name) as DisplayObjectContainer?
        }

        val nightHostBackMc = (windowsNightMc.getChildByNameOrNull("back") ?: windowsNightMc) as DisplayObjectContainer
        this.nightHostBackMc = nightHostBackMc

        // The cast is non-null, so a missing back child for this name throws here.
        nightBackMc = nightHostBackMc.getChildByNameOrNull(name) as DisplayObjectContainer

        val windowsDayMc = house.mc.getChildByNameOrNull("windows_day") as DisplayObjectContainer?
        if (windowsDayMc != null) {
            dayMc = windowsDayMc.getChildByNameOrNull(name) as DisplayObjectContainer?
        }

        // The box is added to the back host at the back part's position and size, and starts
        // hidden unless the light is on.
        box?.let { box ->
            nightHostBackMc.addChild(box)
            box.x = nightBackMc.x
            box.y = nightBackMc.y
            box.setSize(DisplayUtil.widthOf(nightBackMc), DisplayUtil.heightOf(nightBackMc))
            box.setVisible(room.light.on)
            box.isContentPlay = isPlay
            box.attach()
        }

        // The listener is added first, then the state is synced once, since no switch event has
        // fired yet.
        room.light.onSwitch.addListener(onRoomLightSwitch)
        reflectRoomLight()
    }

    override fun detach() {
        // Undoes attach in reverse and turns off tap handling. Visibility and colour transforms
        // are left as they were.
        room.light.onSwitch.remove(onRoomLightSwitch)
        box?.let { box ->
            nightHostBackMc.removeChild(box)
            box.detach()
        }
        setTouchListener(false)
    }

    override fun dispose() {
        room.light.onSwitch.remove(onRoomLightSwitch)
        box?.dispose()
        box = null
    }

    override fun doPlay(play: Boolean) {
        box?.isContentPlay = play
    }

    override fun doUpdateLight() {
        if (room.light.on) {
            nightFrontMc?.colorTransform = airCt
            nightBackMc.colorTransform = airCt
            box?.colorTransform = airCt
        } else {
            dayMc?.colorTransform = ct
        }
        // Taps work only in darker scenes: luminance 0.5 enables them, while 0.8 disables them.
        setTouchListener(room.house.luminance <= 0.7f)
    }

    fun setBox(box: WindowBox?) {
        // Touches nightHostBackMc, so replacing an existing box needs attach to have run first.
        this.box?.let { box1 ->
            box1.isContentPlay = false
            nightHostBackMc.removeChild(box1)
        }
        this.box = box
    }

    companion object {
        private const val lightSwitchSoundName = "light_switch_1"
    }
}
