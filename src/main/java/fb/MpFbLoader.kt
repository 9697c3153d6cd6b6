package fb

import resource.ResourceLocator

/**
 * Makes the task that reads a binary description file of the named root type.
 */
object MpFbLoader {
    fun createTask(locator: ResourceLocator, rootType: String): MpFbDisplayObjectTask {
        return MpFbDisplayObjectTask(locator, rootType)
    }
}
