package yo.lib.mp.model.landscape.showcase

import entities.GroupEntity
import entities.ShowcaseEntity
import rs.lib.mp.json.JsonUtils
import thread.Dispatchers
import time.TimeUtils

/**
 * The landscape showcase as stored on the device: the server's showcase JSON and the groups with
 * their local state.
 */
class ShowcaseModel {
    var id: Long = 0
    var timestamp: Long = 0
    var groupCount = 0
    var versionCheckTimestamp: Long = 0
    var serverJsonString = ""
    var groups: MutableList<GroupModel> = ArrayList()
    var isLoaded = false

    /**
     * Must run on the main thread. A group row whose group is missing from the server JSON is
     * dropped; bad JSON throws a SerializationException.
     */
    fun read(entity: ShowcaseEntity, groupEntities: List<GroupEntity>) {
        Dispatchers.checkIsMainThread()
        val serverGroups = ServerShowcaseModel.fromJson(JsonUtils.parseJson(entity.serverJson)).groupMap()
        val list = ArrayList<GroupModel>()
        for (groupEntity in groupEntities) {
            val serverGroup = serverGroups[groupEntity.groupId] ?: continue
            list.add(GroupModel().apply { read(serverGroup, groupEntity) })
        }
        id = entity.id
        timestamp = TimeUtils.parseTimestamp(entity.timestamp)
        groupCount = entity.groupCount
        versionCheckTimestamp = entity.versionCheckTimestamp
        serverJsonString = entity.serverJson
        groups = list
        isLoaded = true
    }
}
