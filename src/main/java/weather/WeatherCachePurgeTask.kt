package weather

import core.Logger
import rs.lib.mp.task.Task2
import yo.lib.mp.model.weather.WeatherManager

/**
 * Purges the weather cache of old records: those whose weather has expired, too old to be shown.
 * Runs on the thread that starts it and finishes at once.
 */
class WeatherCachePurgeTask : Task2() {
    override fun doStart() {
        val count = WeatherManager.getCache().purgeExpired()
        Logger.info("WeatherCachePurgeTask", "purged $count records")
        done()
    }
}
