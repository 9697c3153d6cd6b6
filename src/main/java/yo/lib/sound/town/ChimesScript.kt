/*
 * Plays one clock chime sequence as a script driven by the host's ticker. It plays an optional
 * melody first, then strikeCount strikes spaced strikeDelay apart, and then finishes and detaches
 * from the ticker. doStart plays the first sound and subscribes, and each tick counts down
 * whichever timer is active.
 */
package yo.lib.sound.town

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.script.Script

class ChimesScript(private val host: TownClockSoundController) : Script() {
    var strikeCount = 1
    var melodyName: String? = null
    var strikeDelay: Float = DEFAULT_STRIKE_DELAY
    private var melodyTimer = 0f
    private var strikeTimer = 0f
    private var strikeIndex = 0

    var melodyMs = 0f

    private val tickerTick: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(event: Event) {
            val dt = host.ticker.deltaTime
            if (melodyTimer != 0f) {
                melodyTimer -= dt
                if (melodyTimer <= 0f) {
                    melodyTimer = 0f
                    // The first strike comes one full strikeDelay after the melody ends.
                    strikeTimer = strikeDelay
                }
                return
            }
            if (strikeTimer == 0f) return
            strikeTimer -= dt
            // Example with strikeCount 3 and no melody: strike 1 plays at start, and strikes 2 and
            // 3 play after one and two delays. On the third expiry strikeIndex becomes 4, so the
            // script finishes without a sound.
            if (strikeTimer <= 0f) {
                strikeIndex += 1
                strikeTimer = strikeDelay
                if (strikeIndex > strikeCount) {
                    strikeTimer = 0f
                    finish()
                    return
                }
                host.startSound(STRIKE_SOUND_NAME)
            }
        }
    }

    override fun doFinish() {
        host.ticker.event.remove(tickerTick)
    }

    override fun doStart() {
        val melodyName = melodyName
        if (melodyName != null) {
            melodyTimer = melodyMs
            host.startSound(melodyName)
        }
        else {
            strikeTimer = strikeDelay
            strikeIndex += 1
            host.startSound(STRIKE_SOUND_NAME)
        }
        host.ticker.event.addListener(tickerTick)
    }

    companion object {
        private const val STRIKE_SOUND_NAME = "chimes_1_hour"
        private const val DEFAULT_STRIKE_DELAY = 3000f
    }
}
