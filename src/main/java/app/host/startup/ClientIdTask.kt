/*
 * Makes sure GeneralSettings holds a client id, then marks the task done. If an id is already
 * stored, it finishes at once. For the Huawei store or an emulator, the id is the MD5 of a random
 * UUID. Otherwise it asks Firebase Installations for an id and stores its MD5, falling back to a
 * random id if that request fails.
 */
package app.host.startup

import app.device.DeviceUtils
import app.image3.Md5Hasher
import com.google.android.gms.tasks.Task
import com.google.firebase.installations.FirebaseInstallations
import java.util.UUID
import rs.lib.mp.task.Task2
import yo.lib.mp.model.Store
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GeneralSettings

class ClientIdTask : Task2() {

    /**
     * Every path that creates an id ends here, so saving and finishing always happen together.
     */
    private fun saveClientId(clientId: String) {
        GeneralSettings.setClientId(clientId)
        done()
    }

    override fun doStart() {
        val clientId = GeneralSettings.getClientId()
        if (clientId != "") {
            done()
            return
        }
        if (YoModel.store === Store.HUAWEI || DeviceUtils.isEmulator()) {
            saveClientId(generateClientId())
            return
        }

        val owner = this
        val task = FirebaseInstallations.getInstance().getId()
        task.addOnCompleteListener { result -> onIdTask(owner, result) }
    }

    private fun onIdTask(owner: ClientIdTask, task: Task<*>) {
        // Ignores a Firebase result that arrives after the task has finished, so done() is not
        // reached a second time.
        if (owner.isFinished) return
        if (!task.isSuccessful) {
            owner.saveClientId(owner.generateClientId())
            return
        }
        val result = task.result
        checkNotNull(result)
        val id = result as String
        owner.saveClientId(Md5Hasher.md5(id))
    }

    private fun generateClientId(): String {
        val id = UUID.randomUUID().toString()
        return Md5Hasher.md5(id)
    }
}
