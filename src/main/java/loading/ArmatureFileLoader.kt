package loading

import resource.ResourceLocator

/**
 * Makes the task that reads a skeleton file of the named root type.
 */
object ArmatureFileLoader {
    fun createTask(locator: ResourceLocator, rootType: String): ArmatureFileLoadTask {
        return ArmatureFileLoadTask(locator, rootType)
    }
}
