package yo.lib.mp.model.options

import core.Clock
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.event.Signal
import rs.lib.mp.json.JsonUtils
import rs.lib.mp.task.AsyncTask
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.model.database.MpOptionsDatabaseAccess

/**
 * The root of the options tree, stored as one JSON document under the "options" property of the
 * options database. Nothing is saved before the tree has been loaded, so the stored options are
 * never overwritten by defaults.
 */
open class Options : OptionsNode("options") {
    @JvmField
    var loadTask: OptionsLoadTask = OptionsLoadTask(this)

    /** Dispatched with the save task just before it starts. */
    @JvmField
    val onSaveTaskLaunch = Signal<TaskEvent>()

    private var isLoaded = false

    init {
        addChild(GeneralOptions)
        addChild(UiOptions)
        addChild(SoundOptions)
        addChild(GameOptions)
        addChild(UserWeatherOptions)
        addChild(DebugOptions)
        addChild(EggHuntOptions)
    }

    fun isLoaded(): Boolean = isLoaded

    internal fun onLoaded() {
        isLoaded = true
    }

    /**
     * Saves the tree as it is now, on the background thread.
     */
    fun apply() {
        if (!isLoaded) return
        val text = toString()
        val task = object : AsyncTask(Clock.backgroundThread()) {
            override fun doRun() {
                MpOptionsDatabaseAccess.db.propertyQueries.put(PROPERTY_KEY, text)
            }
        }
        onSaveTaskLaunch.dispatch(TaskEvent("launch", task))
        task.start()
    }

    override fun toString(): String {
        val map = LinkedHashMap<String, JsonElement>()
        writeJson(map)
        return JsonUtils.toJsonString(JsonObject(map))
    }

    companion object {
        const val PROPERTY_KEY = "options"
    }
}
