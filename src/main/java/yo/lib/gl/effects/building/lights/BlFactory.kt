/*
 * Picks window colors for building lights from fixed palettes, drawing entries uniformly at random
 * with Math.random(). The living and duty pickers take an optional preset color and draw only when
 * none is given.
 */
package yo.lib.gl.effects.building.lights

import rs.lib.mp.color.ColorUtil
import kotlin.math.floor

object BlFactory {
    private val LIVING_ROOM_COLORS = intArrayOf(16179407, 15982522, 15196889, 16169829, 15525080, 10605269,
            12894416, 16244394, 15917265, 16764062, 15900553, 15445889, 15373426, 16111837, 13816285, 12966617,
            16703964, 15854038, 16769996, 16766861, 16773294, 16768656, 16772221, 16439411, 16707757, 16768153,
            14019516, 13954269, 9029085, 9821916, 16764822, 16764326
    )


    private val BUSINESS_ROOM_COLORS = intArrayOf(
            15398088, 15660025, 14276327, 15659517, 15130607, 10941416, 15659486, 12316393, 14479089, 15396548,
            14545637, 12515071, 11334643, 14153449, 13562323, 15463916, 13956853, 15660763, 13956344, 14873588,
            15660540, 14546687, 15136511, 13030897, 6406384, 13559282, 15462133, 14087931, 13367039, 15263230,
            11923196, 13498111
    )

    private val DUTY_ROOM_COLORS = intArrayOf(9029085, 0)

    @JvmStatic
    fun randomiseBusinessWindowColor(): Int {
        // Math.random() is in [0, 1), so floor(random * size) is always a valid index from 0 to
        // size - 1.
        val c = BUSINESS_ROOM_COLORS[floor(Math.random() * BUSINESS_ROOM_COLORS.size).toInt()]
        // The adjustment factor lies in [-0.5, 0), for example -0.5 + 0.5 * 0.4 = -0.3.
        return ColorUtil.adjustColor(c, (-0.5f + 0.5f * Math.random()).toFloat())
    }

    @JvmStatic
    fun randomiseDistantWindowColor(): Int {
        return LIVING_ROOM_COLORS[floor(Math.random() * LIVING_ROOM_COLORS.size).toInt()]
    }

    @JvmStatic
    @JvmOverloads
    fun randomiseDutyWindowColor(color: Int = -1): Int {
        var c = color
        // -1 marks "no color given", so the int -1 itself can never be passed through as a color.
        if (c == -1) c = DUTY_ROOM_COLORS[0]
        return c
    }

    @JvmStatic
    @JvmOverloads
    fun randomiseLivingWindowColor(color: Int = -1): Int {
        var c = color
        // Same sentinel rule as the duty picker, but the fallback is a random living-room color.
        if (c == -1) c = LIVING_ROOM_COLORS[floor(Math.random() * LIVING_ROOM_COLORS.size).toInt()]
        return c
    }
}
