/*
 * Builds the station house in two stages. The constructor attaches a clock, a name board, a
 * flowers part and three boards set to the light material. Later, doAddRooms takes rooms from the
 * house's room factory and hangs a door on three of them. The three door fields are lateinit, so
 * reading one before doAddRooms has run throws.
 */
package app.station

import rs.lib.mp.pixi.MutablePoint
import yo.lib.gl.town.clock.ClockPart
import yo.lib.gl.town.house.Door
import yo.lib.gl.town.house.SimpleHousePart
import yo.lib.mp.gl.landscape.parts.TappableMaterialPart

class StationHouse(path: String, f: Float) : SimpleHousePart(path, f) {
    lateinit var door1: Door
    lateinit var door2: Door
    lateinit var door3: Door

    init {
        val clock = ClockPart("clock", 170f)
        add(clock)
        val flowers = TappableMaterialPart("flowers_center", 170f)
        add(flowers)
        val nameBoard = NameBoardPart("name_board", 170f)
        add(nameBoard)
        // The three boards differ only in name and all use the light material.
        val board1 = TappableMaterialPart("board1", 170f)
        board1.material = "light"
        add(board1)
        val board2 = TappableMaterialPart("board2", 170f)
        board2.material = "light"
        add(board2)
        val board3 = TappableMaterialPart("board3", 170f)
        board3.material = "light"
        add(board3)
    }

    override fun doAddRooms() {
        // Each !! throws if the factory returns null for that window name.
        val roomFactory = house.roomFactory
        val room1 = roomFactory.livingClassic("w1")!!
        door1 = Door(room1, "door1")
        door1.openSoundName = "door_open-01"
        door1.closeSoundName = "door_close-01"
        // Enter points are written in vector units and multiplied by vectorScale. All three doors
        // share the y value 1156, so only x tells them apart.
        door1.enterScreenPoint = MutablePoint(453f * vectorScale, 1156f * vectorScale)
        door1.enterRadius = 8
        door1.controller.maxAngle = 120f
        door1.controller.pivotAxis = 1
        room1.addChild(door1)
        // Window w2 gets a room, but the result is dropped, so that room has no door.
        roomFactory.livingClassic("w2")
        // door3 belongs to window w3 and door2 to w4, so door numbers do not follow window order.
        val room2 = roomFactory.livingClassic("w3")!!
        door3 = Door(room2, "door3")
        door3.openSoundName = "door_open-01"
        door3.closeSoundName = "door_close-01"
        door3.enterScreenPoint = MutablePoint(753f * vectorScale, 1156f * vectorScale)
        door3.enterRadius = 8
        door3.controller.maxAngle = 120f
        door3.controller.pivotAxis = 2
        room2.addChild(door3)
        val room3 = roomFactory.livingClassic("w4")!!
        door2 = Door(room3, "door2")
        // door2 has its own sounds, an enter radius of 20 instead of 8, and a 100 degree limit on
        // both leftController and controller.
        door2.openSoundName = "door_open-02"
        door2.closeSoundName = "door_close-02"
        door2.enterScreenPoint = MutablePoint(660f * vectorScale, 1156f * vectorScale)
        door2.enterRadius = 20
        door2.leftController.maxAngle = 100f
        door2.controller.maxAngle = 100f
        door2.controller.pivotAxis = 2
        room3.addChild(door2)
    }
}
