package model

import app.host.startup.AppContext
import app.migration.MigrationController
import rs.lib.mp.task.FunctionTask
import rs.lib.mp.task.TaskBase
import yo.lib.mp.model.YoModel

/**
 * Loads the model (locations, landscapes, options) and then hands AppContext the host model.
 */
class ModelLoadTask : TaskBase() {
    override fun doInit() {
        add(YoModel.requestAccess())
        add(FunctionTask {
            AppContext.getInstance().setModel(HostModel())
            // the steps an upgrade from an older version needs join this load
            MigrationController().runMigrations(this)
        }, false, "successive")
    }
}
