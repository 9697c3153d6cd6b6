/*
 * Lays out a cafe house with seven classic living rooms and a hand-built cafe room that has one
 * window and a door. The cafe room is readable from outside but is set only inside doAddRooms. A
 * BalconyManPart is added as a child when the part is constructed, so the balcony shares this
 * part's lifecycle.
 */
package town

import rs.lib.mp.pixi.MutablePoint
import yo.lib.gl.town.house.Door
import yo.lib.gl.town.house.Room
import yo.lib.gl.town.house.SimpleHousePart
import yo.lib.gl.town.house.window.SimpleWindow

class CafeHousePart(path: String, vectorScale: Float) : SimpleHousePart(path, vectorScale) {

    lateinit var door: Door
    lateinit var cafeRoom : Room
        private set

    private val balcony: BalconyManPart = BalconyManPart()

    init{
        add(balcony)
    }

    override fun doAddRooms() {
        val roomFactory = house.roomFactory
        roomFactory.livingClassic("w1")
        roomFactory.livingClassic("w2")
        roomFactory.livingClassic("w3")
        roomFactory.livingClassic("w4")
        roomFactory.livingClassic("w5")
        roomFactory.livingClassic("w6")
        roomFactory.livingClassic("w7")

        cafeRoom = Room(house, 2)
        // The wake and sleep times are fixed rather than random. A sleep time of 1 after a wake
        // time of 9 puts the closing time past midnight.
        cafeRoom.wakeTime = 9f
        cafeRoom.sleepTime = 1f
        val w8 = SimpleWindow(cafeRoom, "w8")
        cafeRoom.addChild(w8)

        val door = Door(cafeRoom)
        door.openSoundName = "door_open-02"
        door.closeSoundName = "door_close-01"
        door.enterScreenPoint = MutablePoint(450 * vectorScale, 1147 * vectorScale)
        door.controller.maxAngle = 120f;
        door.controller.pivotAxis = 2;
        cafeRoom.addChild(door)
        this.door = door
    }
}
