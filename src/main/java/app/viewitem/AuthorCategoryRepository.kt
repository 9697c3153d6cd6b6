package app.viewitem

import items.LandscapeItem
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifestLoadTask

/**
 * The author's landscapes: [loadItem] loads an item's landscape info (its manifest), reporting
 * whether it came, and attaches it to the item.
 */
object AuthorCategoryRepository {
    fun loadItem(item: LandscapeItem, callback: (Boolean) -> Unit) {
        val task = LandscapeManifestLoadTask(item.landscapeId)
        task.onFinishSignal.addOnceLambda {
            val info = LandscapeInfoCollection.get(item.landscapeId)
            if (task.isSuccess && info != null) item.info = info
            callback(task.isSuccess && info != null)
        }
        task.start()
    }
}
