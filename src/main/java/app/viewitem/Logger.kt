package app.viewitem

import items.LandscapeItem
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.landscape.showcase.ShowcaseLandscapeModel

/**
 * Makes the view items of showcase landscapes: the item of a showcase landscape under a category,
 * with its photo landscape id, thumbnail and the info known for it.
 */
object Logger {
    fun createItem(categoryId: String, model: ShowcaseLandscapeModel): LandscapeItem {
        val shortId = model.id.toString()
        val item = LandscapeItem(categoryId, LandscapeServer.resolvePhotoLandscapeId(shortId))
        item.shortId = shortId
        item.thumbnailUrl = LandscapeServer.resolvePhotoThumbnailUrl(shortId)
        item.info = LandscapeInfoCollection.get(item.landscapeId)
        item.name = item.info?.takeIf { it.hasManifest }?.manifest?.name
        return item
    }
}
