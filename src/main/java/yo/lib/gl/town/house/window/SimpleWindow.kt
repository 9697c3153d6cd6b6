/*
 * A Window subclass that adds nothing to the base behaviour.
 */
package yo.lib.gl.town.house.window

import yo.lib.gl.town.house.Room

class SimpleWindow(room: Room, name: String) :
    Window(room, name)
