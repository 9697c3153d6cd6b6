/*
 * Groups a landscape part's rooms and passes attach, detach, play state, hour and light changes on
 * to each of them. Rooms register through addRoom from the Room constructor and take on the
 * current play state as they join. attach must run before updateLight, because updateLight reads
 * mc, which only attach sets. updateLight stores the luminance before the rooms update, so every
 * RoomLight reads the new value.
 */
package yo.lib.gl.town.house

import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import timing.Ticker
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.gl.landscape.core.LandscapeView

open class House(val landscapePart: LandscapePart) {

    @JvmField
    var distance: Float = 0f
    var isAttached = false
        private set
    private var isPlay: Boolean = false
    lateinit var mc: DisplayObjectContainer
        private set
    var name: String? = null
    var snowMc: DisplayObject? = null
        private set
    var actorScale = 1f
    val rooms = ArrayList<Room>()
    val roomFactory = RoomFactory(this)
    var luminance = 1f
        private set

    private fun disposeRooms() = rooms.forEach { it.dispose() }

    fun addRoom(room: Room) {
        // The room gets the house's current play state before it is listed, so a room added while
        // playing starts playing too.
        room.setPlay(isPlay)
        rooms.add(room)
    }

    fun attach(mc: DisplayObjectContainer) {
        isAttached = true
        this.mc = mc
        // snowMc stays null when the attached container has no child named "snow".
        snowMc = mc.getChildByNameOrNull("snow")
        rooms.forEach { it.attach() }
    }

    fun detach() {
        isAttached = false
        rooms.forEach { it.detach() }
    }

    fun dispose() {
        disposeRooms()
    }

    val landscapeView: LandscapeView
        get() = landscapePart.view

    val ticker: Ticker
        get() = landscapePart.context.renderer.ticker

    fun setPlay(isPlay: Boolean) {
        // An unchanged state returns early, so rooms are not notified twice.
        if (this.isPlay == isPlay) return
        this.isPlay = isPlay
        rooms.forEach { it.setPlay(isPlay) }
    }

    fun setRealHour(h: Float) {
        for (room in rooms) {
            room.light.apply {
                time = h
                update()
            }
        }
    }

    fun updateLight(ct:FloatArray, airCt:FloatArray, luminance:Float) {
        mc.getChildByName("body").setColorTransform(ct)
        // This must come before the rooms update, because RoomLight.update reads house.luminance.
        this.luminance = luminance
        rooms.forEach { it.updateLight(ct, airCt) }
    }

}
