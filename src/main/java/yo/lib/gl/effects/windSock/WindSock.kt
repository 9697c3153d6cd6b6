/*
 * Drives a wind sock clip from a wind speed. setWindSpeed retunes a WindGenerator, and each change
 * event from it calls reflectWind, which rotates the clip by the generator's current speed and
 * sets the player's frame rate from the target speed. setPlay switches the generator on or off,
 * and validateSockPlay makes the player follow it. The constructor puts sockMc in place of any
 * sock_mc child, at the same index.
 */
package yo.lib.gl.effects.windSock

import wind.WindGenerator
import math.FloatUtils
import app.bridge.BuildFlags
import core.Log
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.MovieClip
import rs.lib.mp.pixi.MovieClipPlayer
import kotlin.math.abs

class WindSock(container: DisplayObjectContainer, private val sockMc: MovieClip) {
    private var windSpeed = 0f
    private val onWindGeneratorChange: EventListener = object : EventListener {
        override fun onEvent(event: Any) {
            reflectWind()
        }
    }
    private val windGenerator: WindGenerator
    private val player: MovieClipPlayer

    fun dispose() {
        windGenerator.onChange.remove(onWindGeneratorChange)
        windGenerator.dispose()
        player.dispose()
    }

    /**
     * If false,  wind sock is not updated
     */
    fun setPlay(value: Boolean) {
        windGenerator.isActive = value
        validateSockPlay()
    }

    fun setWindSpeed(windSpeed: Float) {
        if (java.lang.Float.isNaN(windSpeed)) {
            Log.w("Smoke.setWindSpeed(), windSpeed is Float.NaN")
            return
        }
        if (this.windSpeed == windSpeed) return
        this.windSpeed = windSpeed
        updateWindGenerator()
        reflectWind()
    }

    private fun reflectWind() {
        val wind = windGenerator.speed
        // Rotation grows with the square of the speed and is capped at 90 degrees, with its sign
        // following the wind: speed 5 gives 42.5, speed 8 gives 108.8, which is capped to 90.
        var rotationDeg = wind * wind * 1.7f
        rotationDeg = kotlin.math.min(90f, rotationDeg)
        if (wind < 0) {
            rotationDeg = -rotationDeg
        }
        // The clip angle is 90 degrees minus that rotation, in radians; speed 5 gives 47.5
        // degrees, about 0.83 rad.
        sockMc.setRotation((Math.PI * (90 - rotationDeg) / 180).toFloat())
        // Uses the target windSpeed rather than the generator's speed, mapped from 2..12 onto
        // 0..100 and divided by density; a result of 0 keeps the previous rate.
        val framerate = FloatUtils.map(kotlin.math.abs(windSpeed), 2f, 12f, 0f, 100f).toInt()
        if (framerate != 0) player.setFrameRate((framerate / BuildFlags.density).toInt())
        validateSockPlay()
    }

    private fun updateWindGenerator() {
        val windGenerator = windGenerator
        val absWind = abs(windSpeed)
        windGenerator.wind = windSpeed
        // For windSpeed 5 this gives gustiness 1, base 1 and a speed range of 0.25..1.
        windGenerator.gustiness = absWind / 5
        val base = abs((5 + absWind) / 10)
        windGenerator.speedRange = WindGenerator.Range(base / 4, base)
    }

    private fun validateSockPlay() {
        val isPlay = windGenerator.isActive
        player.setRunning(isPlay)
    }

    init {
        windGenerator = WindGenerator()
        windGenerator.period = 25f
        windGenerator.onChange.add(onWindGeneratorChange)
        val sockMcPlaceholder = container.getChildByNameOrNull("sock_mc")
        if (sockMcPlaceholder != null) {
            val parent = container
            val itemIndex = parent.children.indexOf(sockMcPlaceholder)
            parent.removeChild(sockMcPlaceholder)
            parent.addChildAt(sockMc, itemIndex)
            sockMc.name = "sock_mc"
        }
        this.sockMc.stop()
        // The player is built before the first reflectWind and validateSockPlay calls, since both
        // read it.
        player = MovieClipPlayer(sockMc)
        player.reversed = true
        player.setFrameRate((20 / BuildFlags.density).toInt())
        updateWindGenerator()
        reflectWind()
        validateSockPlay()
    }
}
