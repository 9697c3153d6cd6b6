package yo.lib.mp.model.database

import core.AppContext

/**
 * The app's one options database, opened at first use.
 */
object MpOptionsDatabaseAccess {
    const val FILE_NAME = "options.db"

    val db: OptionsDatabase by lazy { OptionsDatabase(AppContext.getContext(), FILE_NAME) }
}
