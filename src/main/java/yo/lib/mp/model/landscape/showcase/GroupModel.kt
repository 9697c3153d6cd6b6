/*
 * Combines a group's server description with its locally stored state. read must run on the main
 * thread, and it parses the local JSON before it sets any field, so a parse failure leaves the
 * model unchanged.
 */
package yo.lib.mp.model.landscape.showcase

import thread.Dispatchers
import entities.GroupEntity
import rs.lib.mp.json.JsonUtils

class GroupModel {
    var groupId: Long = 0
    lateinit var serverModel: ServerGroupModel
    var localModel = LocalGroupModel()

    fun read(serverModel: ServerGroupModel, entity: GroupEntity) {
        Dispatchers.checkIsMainThread()
        val localJsonObject = JsonUtils.parseJson(entity.localJson)
        this.localModel = LocalGroupModel.fromJson(localJsonObject)
        this.groupId = entity.groupId
        this.serverModel = serverModel
    }
}
