/*
 * Builds a house part at distance 310 with a smoke part, a static and an animated garland layer,
 * and a clock, and then lays out its rooms. doAddRooms creates rooms from the house's room factory
 * and attaches windows to whichever room was last assigned to room. It also puts two doors in room
 * w14 and keeps them in door1 and door2.
 */
package app.town.house

import decor.GarlandPart
import yo.lib.gl.stage.landscape.parts.HouseSmokePart
import yo.lib.gl.town.clock.ClockPart
import yo.lib.gl.town.house.Door
import yo.lib.gl.town.house.SimpleHousePart
import yo.lib.gl.town.house.window.SimpleWindow
import rs.lib.mp.pixi.MutablePoint

class GarlandHousePart(path: String) : SimpleHousePart(path, 310f) {
   lateinit var door1: Door
   lateinit var door2: Door

   init {
      HouseSmokePart.add(this, 228f, 6f, distance)
      // The variable child is reused for the second garland. Both layers share distance 310 but
      // use different modes, and only the second one gets a speed.
      var child = GarlandPart("garlandStatic")
      child.distance = 310f
      child.mode = 2
      add(child)
      child = GarlandPart("garland")
      child.distance = 310f
      child.mode = 4
      child.speed = 0.5f
      add(child)
      add(ClockPart("clock", 310f))
   }

   override fun doAddRooms() {
      val rf = house.roomFactory
      var room = rf.atticClassic("w1")
      SimpleWindow(room, "w2").let {
         room.addChild(it)
      }
      // These rooms get no windows of their own here.
      rf.atticClassic("w3")
      rf.livingClassic("w4")
      room = rf.livingClassic("w5")
      rf.windowClassic(room, "w6")
      room = rf.livingClassic("w7")
      rf.windowClassic(room, "w8")
      rf.windowClassic(room, "w9")
      room = rf.livingClassic("w10")
      rf.windowClassic(room, "w11")
      room = rf.livingClassic("w12")
      rf.windowClassic(room, "w13")
      room = rf.livingClassic("w14")
      // The enter points are scaled by vectorScale. The two doors share sounds and pivot axis but
      // differ in x position and enter radius, and only door2 sets a maxAngle of 120.
      Door(room, "door1").also { door1 = it }.also {
         it.openSoundName = "door_open-02"
         it.closeSoundName = "door_close-01"
         it.enterScreenPoint = MutablePoint(552 * vectorScale, 1030 * vectorScale)
         it.enterRadius = 8
         it.controller.pivotAxis = 2
      }.let {
         room.addChild(it)
      }
      Door(room, "door2").also { door2 = it }.also {
         it.openSoundName = "door_open-02"
         it.closeSoundName = "door_close-01"
         it.enterScreenPoint = MutablePoint(594 * vectorScale, 1030 * vectorScale)
         it.enterRadius = 4
         it.controller.maxAngle = 120.0f
         it.controller.pivotAxis = 2
      }.let {
         room.addChild(it)
      }
      // The last room gets one classic window.
      room = rf.livingClassic("w15")
      rf.windowClassic(room, "w16")
   }
}
