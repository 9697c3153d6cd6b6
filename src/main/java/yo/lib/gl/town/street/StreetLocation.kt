/*
 * Describes a place on a road, with a position, direction, optional lane and id. Subclasses can
 * override its reserve, release and enter-script hooks.
 */
package yo.lib.gl.town.street

import rs.lib.mp.script.Script

import yo.lib.gl.town.man.Man

open class StreetLocation {
	var lane: StreetLane? = null
	var bigThreat = false
	@JvmField
	var direction = 0
	@JvmField
	var x = Float.NaN
	var y = Float.NaN
	@JvmField
	var z = Float.NaN
	/**
	 * Holds -1 for no anchor. ID_START or ID_END makes resolvePosition return the street's x1 or
	 * x2 instead of x.
	 */
	var anchor = -1
	@JvmField
	var id: String? = null
	@JvmField
	var road: Road? = null

	/**
	 * Returns the resolved position: x on a street (or its start/end by anchor), z otherwise.
	 */
	fun resolvePosition():Float {
		if (road is Street) {
			var street = road as Street
			if (anchor == ID_START) {
				return street.x1;
			} else if(anchor == ID_END){
				return street.x2;
			}

			return x
		}

		return z
	}

	open fun release() {

	}

	open fun reserve() {

	}

	/**
	 * Returns an empty string when road is neither a Street nor an Avenue.
	 */
	override fun toString(): String {
		var result = ""
		if (road is Street) {
			var street = road as Street
			result += "street, id=${street.id}"
			result += ", x=${x}, anchor=${anchor}, direction=${direction}"
		}
		else if (road is Avenue) {
			var avenue = road as Avenue
			result += "avenue, id=${avenue.id}"
			result += ", z=${z}, anchor=${anchor}, direction=${direction}"
		}
		return result
	}

	open fun createEnterScript(man: Man):Script? {
		return null
	}

	companion object {

		/**
		 * Sets only id and x. Because road stays null, resolvePosition returns z, which is NaN,
		 * until a road is assigned.
		 */
		fun poi(id: String?, x: Float): StreetLocation {
			val result = StreetLocation()
			result.id = id
			result.x = x
			return result
		}

		const val ID_START = 1
		const val ID_END = 2
	}
}
