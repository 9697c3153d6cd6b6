package valrira

/**
 * What a landscape folder import brought in: whether any landscape went to the "my" folder and
 * whether any went to the "imported" folder of the storage.
 */
class ImportResult(val myDir: Boolean, val importedDir: Boolean)
