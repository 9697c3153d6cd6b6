package yo.lib.mp.model.landscape

import rs.lib.mp.json.JsonDownloadTask
import rs.lib.mp.json.JsonUtils
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskBase
import time.TimeUtils
import yo.lib.mp.model.landscape.showcase.GroupModel
import yo.lib.mp.model.landscape.showcase.LandscapeShowcaseRepository
import yo.lib.mp.model.landscape.showcase.LocalGroupModel
import yo.lib.mp.model.landscape.showcase.ServerShowcaseModel
import yo.lib.mp.model.landscape.showcase.ShowcaseModel

/**
 * Loads the showcase from the landscape server into the repository's model and saves it, unless
 * the stored one was checked less than a day ago and no check is forced. A showcase of the
 * version already stored only renews the check time. Groups keep their local state; a group that
 * appears in a showcase already stored is new and not yet notified.
 */
class LoadShowcaseTask(private val repo: LandscapeShowcaseRepository) : TaskBase() {
    var forceVersionCheck = false

    private var downloadTask: JsonDownloadTask? = null

    override fun doInit() {
        val model = repo.showcaseModel
        if (model.isLoaded && !forceVersionCheck &&
            TimeUtils.now() - model.versionCheckTimestamp < VERSION_CHECK_INTERVAL_MS
        ) return
        val task = JsonDownloadTask(LandscapeServer.showcaseUrl)
        downloadTask = task
        add(task)
    }

    override fun doChildFinish(childTask: Task2) {
        val task = downloadTask
        if (task == null || childTask !== task || !task.isSuccess) return
        val json = task.json ?: return
        val server = ServerShowcaseModel.fromJson(json)
        val model = repo.showcaseModel
        val now = TimeUtils.now()
        model.versionCheckTimestamp = now
        if (!model.isLoaded || server.versionTimestamp != storedVersion(model)) {
            val oldGroups = model.groups.associateBy { it.groupId }
            val groups = ArrayList<GroupModel>()
            for (serverGroup in server.groups) {
                val group = GroupModel()
                group.groupId = serverGroup.id
                group.serverModel = serverGroup
                group.localModel = oldGroups[serverGroup.id]?.localModel ?: LocalGroupModel().apply {
                    isNew = model.isLoaded
                    isNotified = !model.isLoaded
                    timestamp = now
                }
                groups.add(group)
            }
            if (!model.isLoaded) model.id = 1
            model.timestamp = now
            model.groupCount = server.totalGroupCount
            model.serverJsonString = JsonUtils.toJsonString(json)
            model.groups = groups
            model.isLoaded = true
        }
        if (model.groups.isNotEmpty()) repo.writeAsync()
    }

    private fun storedVersion(model: ShowcaseModel): String? {
        if (model.serverJsonString.isEmpty()) return null
        return JsonUtils.getStringOrNull(JsonUtils.parseJson(model.serverJsonString), "versionTimestamp")
    }

    companion object {
        const val VERSION_CHECK_INTERVAL_MS = 86400000L

        /**
         * The app version code that introduced the showcase; the host sets it at start.
         */
        @JvmField
        var ourShowcaseIntroductionVersionCode = 0
    }
}
