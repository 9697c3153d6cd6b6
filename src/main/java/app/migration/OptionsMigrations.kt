package app.migration

import core.Logger
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.task.Task2
import settings.SettingsStore

/**
 * A one-time step over the options JSON as it was stored, run by the options load task right
 * after reading. It is needed only when options were stored (not on a first start) and it has not
 * run yet; once it has run, the settings store remembers it. What each step converts is not in
 * this tree: here it only records that the stored options have been through it.
 */
abstract class OptionsMigration(protected val json: JsonObject?, private val id: String) : Task2() {
    val need: Boolean
        get() = json != null && !SettingsStore.getBoolean(key, false)

    private val key: String
        get() = "optionsMigration_$id"

    override fun doStart() {
        Logger.log("OptionsMigration", "%s", id)
        SettingsStore.setBoolean(key, true)
        done()
    }
}

class MigrationOne(json: JsonObject?) : OptionsMigration(json, "one")

class MigrationTwo(json: JsonObject?) : OptionsMigration(json, "two")

/** Only for installs whose first version code is below 1184. */
class MigrationThree(json: JsonObject?) : OptionsMigration(json, "three")
