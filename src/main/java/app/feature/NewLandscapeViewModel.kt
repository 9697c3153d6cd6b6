/*
 * Builds the categories of newly added landscapes for the guide's dialog, and remembers what was
 * shown so it is marked notified only when the guide ends without a cancel. loadItems reads the
 * showcase repository if needed and publishes composeItemList's result on itemsEvent.
 * composeItemList stores a PendingUpdates set, which onGuideFinish later applies and drops. A
 * user's pick comes in through selectLandscape and goes out on landscapeChosenEvent, and
 * getFirstLandscapeId supplies a default pick from the current list.
 */
package app.feature

import androidx.lifecycle.ViewModel
import app.viewitem.Logger as ViewItemLogger
import i18n.Strings
import items.CategoryItem
import items.LandscapeItem
import rs.lib.mp.event.ValueEvent
import system.AppHolder
import core.Logger
import util.Callback
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.landscape.showcase.GroupModel
import yo.lib.mp.model.landscape.showcase.ShowcaseLandscapeModel
import yo.lib.mp.model.options.GeneralSettings

class NewLandscapeViewModel : ViewModel() {
    val itemsEvent = ValueEvent<List<CategoryItem>?>(null)
    val landscapeChosenEvent = ValueEvent<LandscapeItem?>(null)

    /**
     * Replaced by composeItemList only when it queued something, and cleared once applied.
     */
    private var pendingUpdates: PendingUpdates? = null

    // Items shown to the user, marked as notified when the guide finishes
    private class PendingUpdates {
        val groups = mutableListOf<GroupModel>()
        val landscapes = mutableListOf<LandscapeItem>()

        val isEmpty: Boolean
            get() = groups.isEmpty() && landscapes.isEmpty()
    }

    /**
     * Calls consumer once for each landscape whose info, looked up by its resolved photo id, is
     * new and not yet notified; each item is tagged with the shared category id, and landscapes
     * with no info are skipped.
     */
    private fun collectNewElroLin(
        model: GroupModel,
        consumer: Callback<LandscapeItem>,
    ) {
        val count = model.serverModel.landscapes.size
        for (i in 0 until count) {
            val serverModel = model.serverModel.landscapes[i]
            val landscapeId = serverModel.id.toString()
            val info = LandscapeInfoCollection.get(LandscapeServer.resolvePhotoLandscapeId(landscapeId))
            if (info != null && info.isNew && !info.isNotified) {
                consumer.call(ViewItemLogger.createItem(NEW_LANDSCAPES_CATEGORY_ID, serverModel))
            }
        }
    }

    /**
     * Equality decides duplicates, so a landscape listed in several groups appears once in the
     * shared category and is queued once.
     */
    private fun addUniqueItem(target: PendingUpdates, output: MutableList<LandscapeItem>, item: LandscapeItem) {
        if (target.landscapes.contains(item)) {
            return
        }
        output.add(item)
        target.landscapes.add(item)
    }

    /**
     * Sets and applies the notified flag on each landscape's info found by its id; ids with no
     * info are skipped.
     */
    private fun markLandscapesNotified(landscapes: List<LandscapeItem>) {
        if (landscapes.isEmpty()) {
            return
        }
        val t = System.currentTimeMillis()
        val count = landscapes.size
        for (i in 0 until count) {
            val gsr = LandscapeInfoCollection.get(landscapes[i].landscapeId)
            if (gsr != null) {
                gsr.isNotified = true
                gsr.apply()
            }
        }
        Logger.log(LOG_TAG, "updateLandscapeInfos: items %d in %d ms", landscapes.size, System.currentTimeMillis() - t)
    }

    /**
     * Flags only groups still present in the current showcase model, matched by group id, then
     * writes the repository asynchronously once, even when none matched.
     */
    private fun markGroupsNotified(updatedGroupModels: List<GroupModel>) {
        if (updatedGroupModels.isEmpty()) {
            return
        }

        val t = System.currentTimeMillis()
        val showcaseRepository = yo.lib.mp.model.YoModel.showcaseRepo
        val showcaseModel = showcaseRepository.showcaseModel
        val updatedCount: Int = updatedGroupModels.size
        for (i in updatedGroupModels.indices) {
            val groupModel = updatedGroupModels[i]
            val index = showcaseModel.groups.indexOfFirst { it.groupId == groupModel.groupId }
            if (index != -1) {
                groupModel.localModel.isNotified = true
            }
        }
        Logger.log(LOG_TAG, "updateGroups: items %d in %d ms", updatedCount, System.currentTimeMillis() - t)
        showcaseRepository.writeAsync()
    }

    /**
     * Clearing the field makes a second call do nothing.
     */
    private fun applyPendingUpdates() {
        val result = pendingUpdates
        if (result != null) {
            markLandscapesNotified(result.landscapes)
            markGroupsNotified(result.groups)
            pendingUpdates = null
        }
    }

    /**
     * A group that is new, not notified and non-empty becomes its own category with all its
     * landscapes, and only the group is queued; any other group adds just its new, unnotified
     * landscapes to the shared category, each queued singly. Example: new group 7 with 4
     * landscapes plus an older group with 2 new ones gives [shared(2), "7"(4)].
     */
    fun composeItemList(): List<CategoryItem> {
        val t = System.currentTimeMillis()
        val newItems = mutableListOf<CategoryItem>()
        val category = CategoryItem(NEW_LANDSCAPES_CATEGORY_ID, Strings.localize("Landscapes"))
        val landscapes = mutableListOf<LandscapeItem>()
        category.landscapes = landscapes
        val showcaseSettings = YoModel.showcaseRepo.showcaseModel
        val groupsToMarkNotified = PendingUpdates()

        Logger.log(LOG_TAG, "composeItemList: processing %d groups", showcaseSettings.groups.size)
        for (i in 0 until showcaseSettings.groups.size) {
            val groupModel = showcaseSettings.groups[i]
            val localModel = groupModel.localModel
            val categoryId = groupModel.groupId.toString()
            if (localModel.isNew && !localModel.isNotified && !groupModel.serverModel.landscapes.isEmpty()) {
                val category = CategoryItem(categoryId, Strings.localize(groupModel.serverModel.name))
                val items = buildItems(categoryId, groupModel.serverModel.landscapes)
                category.landscapes.clear()
                category.landscapes.addAll(items)
                newItems.add(category)
                groupsToMarkNotified.groups.add(groupModel)
            } else {
                val elroLin = mutableListOf<LandscapeItem>()
                collectNewElroLin(groupModel) {
                    addUniqueItem(groupsToMarkNotified, elroLin, it)
                }
                if (elroLin.isNotEmpty()) {
                    category.landscapes.addAll(elroLin)
                }
            }
        }
        // The shared category goes first and only when non-empty, so every returned category has
        // at least one landscape, which getFirstLandscapeId relies on.
        if (category.landscapes.isNotEmpty()) {
            newItems.add(0, category)
        }
        Logger.log(LOG_TAG, "composeItemList: finished in %d ms, landscapes=%d, categories %d", System.currentTimeMillis() - t, category.landscapes.size, newItems.size)
        // An empty result leaves any earlier pending set in place.
        if (!groupsToMarkNotified.isEmpty) {
            pendingUpdates = groupsToMarkNotified
        }
        return newItems
    }

    /**
     * [shared, "7", ...] yields the first landscape of "7"; [shared] alone or ["7", ...] yields
     * the first landscape of the first entry.
     */
    fun getFirstLandscapeId(): String? {
        val items = itemsEvent.value
        if (items == null || items.isEmpty()) {
            return null
        }
        val landscapeId: String
        val first = items[0]
        if (first.id == NEW_LANDSCAPES_CATEGORY_ID && (items.size != 1)) {
            // take the first landscape of the second category
            val category = items[1]
            landscapeId = category.landscapes[0].landscapeId
        } else {
            // take the first landscape of the first category
            landscapeId = first.landscapes[0].landscapeId
        }
        return landscapeId
    }

    /**
     * When the showcase isn't loaded, starts the read and publishes the list from the
     * read-finished callback instead.
     */
    fun loadItems() {
        val repo = YoModel.showcaseRepo
        if (repo.showcaseModel.isLoaded) {
            itemsEvent.value = composeItemList()
            return
        }
        repo.readShowcaseDatabase()
        repo.onReadShowcaseFinished.addLambda {
            itemsEvent.value = composeItemList()
        }
    }

    /**
     * A cancel changes nothing, so the same items are offered again; otherwise the pending
     * notification flag is cleared and the queued groups and landscapes are marked.
     */
    fun onGuideFinish(isCancelled: Boolean) {
        Logger.log(LOG_TAG, "onGuideFinish: cancelled=%b", isCancelled)
        AppHolder.get().checkThread()
        if (isCancelled) {
            return
        }
        GeneralSettings.setNewLandscapesNotificationPending(false)
        applyPendingUpdates()
    }

    fun selectLandscape(landscape: LandscapeItem?) {
        landscapeChosenEvent.value = landscape
    }

    companion object {
        private const val LOG_TAG = "NewLandscapeViewModel"
        /**
         * Id of the shared category that gathers single new landscapes from older groups; those
         * items also carry it as their category id.
         */
        const val NEW_LANDSCAPES_CATEGORY_ID = "newww"

        /**
         * One item per showcase landscape, in list order, each tagged with the group's category
         * id.
         */
        private fun buildItems(categoryId: String, list: List<ShowcaseLandscapeModel>): List<LandscapeItem> {
            val output = mutableListOf<LandscapeItem>()
            val count = list.size
            for (i in 0 until count) {
                val item = ViewItemLogger.createItem(categoryId, list[i])
                output.add(item)
            }
            return output
        }
    }
}
