/*
 * Queues data migrations on the options JSON once it has been read. MigrationOne and MigrationTwo
 * are added whenever they report need, with the extra arguments false and "successive".
 * MigrationThree is added with default arguments, only when the install version code is below 1184
 * and it also reports need. The three are added in that order.
 */
package app.host.startup

import app.migration.MigrationOne
import app.migration.MigrationThree
import app.migration.MigrationTwo
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.options.Options
import yo.lib.mp.model.options.OptionsLoadTask

class SuccessiveOptionsLoadTask(options: Options) : OptionsLoadTask(options) {
    override fun doAfterOptionsRead() {
        val migrationOne = MigrationOne(json)
        if (migrationOne.need) {
            add(migrationOne, false, "successive")
        }
        val migrationTwo = MigrationTwo(json)
        if (migrationTwo.need) {
            add(migrationTwo, false, "successive")
        }
        if (GeneralOptions.installVersionCode < 1184) {
            val migrationThree = MigrationThree(json)
            if (migrationThree.need) {
                add(migrationThree)
            }
        }
    }
}
