/*
 * Builds and keeps the ordered list of landscape categories that a view shows, and routes item
 * changes from the category repositories to that view. The constructor registers each repository
 * under a string id, and the order of registration sets the category order. applyOrganizerParams
 * must run before loadItems, which asks each repository to append its categories, fills the id map
 * and starts reloads. Reloads run as async tasks that swap a refreshed copy of a category into the
 * shared list and report through onCategoryStateChanged. Showcase results are merged into the same
 * list, and add/remove events from the author and recent repositories are applied to the map and
 * re-sent on viewItemChangeEvent.
 */
package app.viewitem

import settings.AppSettings
import app.bridge.BuildFlags
import core.Clock
import app.bridge.ErrorReporter
import core.Log
import i18n.Strings
import items.CategoryItem
import model.CategoryState
import model.ItemChangeEvent
import items.LandscapeItem
import organizer.LandscapeOrganizerParams
import rs.lib.mp.event.Signal
import rs.lib.mp.event.ValueEvent
import rs.lib.mp.task.AsyncTask
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import setup.Initializer
import commentersui.CommentersState
import yo.lib.mp.model.landscape.LandscapeServer

/**
 * clientTag is used only as a prefix for the log tag.
 */
class ViewItemRepository(clientTag: String) {

    /**
     * Stays null until loadItems or the first showcase result publishes a list. Reload tasks edit
     * that published list in place, so listeners on this event only see the changes made through
     * set.
     */
    val categoryList: ValueEvent<MutableList<CategoryItem>?> = ValueEvent(null)
    /**
     * Must be assigned before a reload task finishes or the random thumbnail changes; otherwise
     * the lateinit read throws.
     */
    lateinit var onCategoryStateChanged: (CategoryState) -> Unit

    /**
     * Read by loadItems and by the recent update, so applyOrganizerParams has to run before
     * either.
     */
    private lateinit var landscapeOrganizerParams: LandscapeOrganizerParams
    private val logTag = clientTag + "::ViewItemRepository"


    /**
     * Loading states are skipped. Null data counts as an empty list, and an empty list is merged
     * only while nothing has been published yet, so a list that already exists is kept.
     */
    private val itemsLoadedListener: ((CommentersState?) -> Unit) = itemsLoaded@ { event ->
        checkNotNull(event)
        if (event.isLoading) return@itemsLoaded
        val list: List<CategoryItem> = event.data ?: emptyList()
        if (list.isEmpty() && categoryList.value != null) {
            return@itemsLoaded
        }
        mergeCategoryItems(list)
    }

    /**
     * Example: existing [native, banner, near] and loaded [near', s1] give [native, near', s1].
     * The banner and hidden entries are dropped, and the old near is replaced. The extra capacity
     * of 5 only presizes the list.
     */
    private fun mergeCategoryItems(list: List<CategoryItem>) {
        val existing: List<CategoryItem> = categoryList.value ?: emptyList()
        val merged = ArrayList<CategoryItem>(list.size + 5)
        // keep the current categories except hidden ones and the banner, then append the loaded ones
        existing.forEach {
            if (!it.isHidden && it.id != "banner" && list.none { loaded -> loaded.id == it.id }) {
                merged.add(it)
            }
        }
        list.forEach {
            // Loaded categories replace any map entry and any existing list entry with the same
            // id.
            itemsByCategory[it.id] = it
            merged.add(it)
        }

        categoryList.set(merged)
    }

    /**
     * Only author and recent can be loaded. Any other id is reported and returns null, and the
     * reload task then finishes with no result.
     */
    private fun loadCategoryItems(category: String): List<LandscapeItem>? {
        Log.debug(logTag, "loadCategoryItems: $category")
        return when (category) {
            "author" -> (checkNotNull(getRepository("author")) as AuthorCategoryRepository).loadItems()
            "recent" -> (checkNotNull(getRepository("recent")) as RecentCategoryRepository).loadItems()
            else -> {
                ErrorReporter.report(Exception("loadCategoryItems NOT implemented for $category"))
                null
            }
        }
    }


    /**
     * Returns a new list. The sort is stable, so entries that compare as 0 keep their input order.
     */
    private fun sortCategories(list: List<CategoryItem>): MutableList<CategoryItem> {
        val sorted = list.toMutableList()
        // registered categories keep their registration order and go before the others
        val comparator: (CategoryItem, CategoryItem) -> Int = { cat1, cat2 ->
            val cat1Listed = categoryOrder.indexOf(cat1.id) >= 0
            val cat2Listed = categoryOrder.indexOf(cat2.id) >= 0
            if (!cat1Listed || !cat2Listed) {
                // Unregistered categories sort after registered ones. When both are unregistered
                // the result is 0, so they keep their relative order.
                if (!cat2Listed) {
                    (if (!cat1Listed) 0 else -1)
                } else {
                    1
                }
            } else {
                // Example, without limited mode: the order is create_landscape, native, random,
                // near, author, recent, showcaseRepo. Comparing near (3) with native (1) gives 2,
                // so native sorts first.
                categoryOrder.indexOf(cat1.id) - categoryOrder.indexOf(cat2.id)
            }
        }
        sorted.sortWith(Comparator { cat1, cat2 -> comparator(cat1, cat2) })
        return sorted
    }

    /**
     * Needs a "random" entry in the map with at least one item, or the check or the index throws.
     * The repository updates the same CategoryItem, so items[0] is read again afterwards. A
     * listener is notified only when the first thumbnail URL differs.
     */
    private fun reloadRandomCategory() {
        val oldItem = checkNotNull(itemsByCategory["random"])
        val prevThumbnailUrl = oldItem.items[0].thumbnailUrl
        val repo = checkNotNull(getRepository("random")) as RandomCategoryRepository
        repo.updateCategory(oldItem)
        val newItem = oldItem.items[0]
        if (newItem.thumbnailUrl != prevThumbnailUrl) {
            val categoryState = CategoryState("random")
            categoryState.isChanged = true
            onCategoryStateChanged(categoryState)
        }
    }

    /**
     * Does nothing if recent already exists. In limited mode the item is built but never stored or
     * published. Otherwise the published list must exist, and it is re-sorted so that recent takes
     * its registered place.
     */
    private fun ensureRecentCategory() {
        if (getCategoryItem("recent") != null) {
            return
        }
        val item = CategoryItem("recent", Strings.translate("Recent"))
        item.items.clear()
        if (!AppSettings.isLimited()) {
            item.needsReload = true
        }
        if (!AppSettings.isLimited()) {
            itemsByCategory[item.id] = item
            val list = checkNotNull(categoryList.value)
            list.add(item)
            categoryList.set(sortCategories(list))
        }
    }

    /**
     * Debug builds throw when the category is missing, while other builds report the problem and
     * return null. doRun loads the items, and doFinish applies the result, publishing a
     * replacement CategoryItem rather than editing the old one.
     */
    private fun startReloadTask(category: String): Task? {
        val categoryItem = getCategoryItem(category)
        if (BuildFlags.debug && categoryItem == null) {
            throw IllegalStateException("Category item missing".toString())
        }
        if (categoryItem == null) {
            ErrorReporter.report(IllegalStateException("Category item missing"))
            return null
        }
        val dispatcher = Clock.dispatcher()
        val task = object : AsyncTask(dispatcher) {
            private var result: CategoryState? = null

            override fun doRun() {
                Log.debug(logTag, "startReloadTask: doRun")
                val items = loadCategoryItems(category)
                if (items == null) {
                    return
                }
                Log.debug(logTag, "startReloadTask: " + items.size + " items loaded in category " + category)
                val categoryState = CategoryState(category)
                // A category other than author with no loaded items is marked removed. Author
                // stays even when empty, and any category that is not removed is marked changed.
                if (categoryItem.id != "author") {
                    categoryState.isRemoved = items.isEmpty()
                }
                if (!categoryState.isRemoved) {
                    categoryState.isChanged = true
                }
                this.result = categoryState
            }

            override fun doFinish(e: TaskEvent) {
                // There is no result when loadCategoryItems returned null; then the old item, the
                // map and the list stay unchanged and no callback fires.
                val state = this.result ?: return
                categoryItem.needsReload = false
                // The copy is cleared and refilled from the repository. showMore is true from 3
                // items up, so 2 items give false.
                val newCategory = categoryItem.copy()
                newCategory.items.clear()
                updateCategoryViewItem(newCategory)
                itemsByCategory[category] = newCategory
                newCategory.showMore = newCategory.items.size > 2
                // If no list has been published, the map still holds the new item but no callback
                // fires.
                val list = categoryList.value ?: return
                if (!state.isRemoved) {
                    val index = list.indexOfFirst { it.id == category }
                    if (index != -1) {
                        // Replaces the entry in the same list instance without calling set, so
                        // views learn of it through onCategoryStateChanged.
                        list[index] = newCategory
                    }
                } else {
                    itemsByCategory.remove(category)
                    // Removes the original instance captured when the task was created.
                    list.remove(categoryItem)
                }
                onCategoryStateChanged(state)
            }
        };
        task.start()
        return task
    }

    /**
     * Fills viewItem from its repository. For recent, an empty repository leaves viewItem with no
     * items; otherwise the item whose landscapeId matches the organizer's current landscape is
     * marked selected.
     */
    private fun updateCategoryViewItem(viewItem: CategoryItem) {
        Initializer.ensureInitialized()
        Log.debug(logTag, "updateCategoryViewItem: " + viewItem.id)
        when (viewItem.id) {
            "author" -> {
                (getRepository("author") as AuthorCategoryRepository?)?.updateCategory(viewItem);
            }
            "recent" -> {
                val repository = checkNotNull(getRepository("recent")) as RecentCategoryRepository
                if (repository.getItems().isEmpty()) {
                    return
                }
                repository.updateCategory(viewItem)
                if (landscapeOrganizerParams.landscapeId == null) {
                    return
                }
                val item = viewItem.items.firstOrNull { it.landscapeId == landscapeOrganizerParams.landscapeId }
                item?.isSelected = true
            }
            else -> {
                ErrorReporter.report(Exception("reloadCategoryItems NOT implemented for ${viewItem.id}"))
            }
        }
    }

    /**
     * Native changes are forwarded unchanged.
     */
    private val nativeChangeListener = { event: ItemChangeEvent? ->
        checkNotNull(event)
        this.viewItemChangeEvent.dispatch(event)
        Unit
    }

    /**
     * An author or recent change is first mirrored onto the native category, then applied to its
     * own category. Each applied change yields its own dispatch.
     */
    private val authorChangeListener = { event: ItemChangeEvent? ->
        checkNotNull(event)
        this.applyNativeItemChange(event)
        this.applyItemChange(event)
        Unit
    }
    private val recentChangeListener = { event: ItemChangeEvent? ->
        checkNotNull(event)
        this.applyNativeItemChange(event)
        this.applyItemChange(event)
        Unit
    }

    /**
     * Looks for a native entry with the same landscapeId and dispatches a new event carrying that
     * entry and its index in the native list, with the add/remove flags copied over.
     */
    private fun applyNativeItemChange(event:ItemChangeEvent) {
        val changedItem = event.item
        val nativeCategory = itemsMap["native"]
        if (nativeCategory == null) {
            return
        }
        val i = nativeCategory.items.indexOfFirst { it.isNative && it.landscapeId == changedItem.landscapeId }
        if (i == -1) {
            return
        }
        val item = nativeCategory.items[i]
        val nativeChangeEvent = ItemChangeEvent(i, item, event.isAdded, event.isRemoved)
        this.viewItemChangeEvent.dispatch(nativeChangeEvent)
    }

    /**
     * An add only replaces an existing entry with the same landscapeId and never inserts one; a
     * remove deletes the first match. The event is dispatched even when no entry matched.
     */
    private fun applyItemChange(event:ItemChangeEvent) {
        if (event.isAdded) {
            val category = itemsByCategory[event.categoryId]
            if (category != null) {
                val i = category.items.indexOfFirst { it.landscapeId == event.item.landscapeId }
                if (i != -1) {
                    category.items[i] = event.item
                }
            }
        } else if (event.isRemoved) {
            val category = itemsByCategory[event.categoryId]
            if (category != null) {
                val i = category.items.indexOfFirst { it.landscapeId == event.item.landscapeId }
                if (i != -1) {
                    category.items.removeAt(i)
                }
            }
        }
        this.viewItemChangeEvent.dispatch(event)
    }

    /**
     * The item is not saved, and its thumbnail comes from the short id parsed out of landscapeId.
     */
    private fun createRandomViewItem(landscapeId: String):LandscapeItem {
        val randomViewItem = LandscapeItem("random", landscapeId)
        val shortId = LandscapeServer.parseShortId(landscapeId)
        randomViewItem.thumbnailUrl = LandscapeServer.resolvePhotoThumbnailUrl(shortId)
        randomViewItem.isSaved = false
        randomViewItem.shortId = shortId
        return randomViewItem
    }

    private fun findItem(items: List<LandscapeItem>, landscapeId: String, condition: (LandscapeItem) -> Boolean): LandscapeItem? {
        // return first item matching landscapeId and condition
        for (item in items) {
            if (item.landscapeId == landscapeId && condition(item)) return item
        }
        return null
    }

    /**
     * Never holds "banner". It is the same map that itemsMap exposes.
     */
    private val itemsByCategory = HashMap<String, CategoryItem>()
    private val categoryRepositories = HashMap<String, CategoryRepository>()
    /**
     * Holds only ids registered as required, plus create_landscape, in registration order. It
     * drives both loadItems and sortCategories.
     */
    private val categoryOrder = ArrayList<String>()

    /**
     * Exposes the live map, so callers see later reloads and removals.
     */
    val itemsMap: Map<String, CategoryItem>
        get() {
            return this.itemsByCategory
        }

    private fun getCreateLandscapeItem(): CategoryItem = createLandscapeItem.value

    private fun getCurrentLandscapeItem(): CategoryItem = currentLandscapeItem.value

    private fun getRepository(id: String): Any? = categoryRepositories[id]

    @Synchronized
    fun getCategoryItem(category: String): CategoryItem? {
        return itemsByCategory[category]
    }

    /**
     * False when no showcase repository is registered or it has no value yet.
     */
    val isShowcaseLoading: Boolean
        get() {
            val repository = getRepository("showcaseRepo") as ShowcaseRepository?
            return repository?.valueEvent?.value?.isLoading == true
        }

    /**
     * Author items are looked up in the repository itself; other categories are searched in the
     * map.
     */
    fun findViewItem(categoryId: String, landscapeId: String): LandscapeItem? {
        if (categoryId == "author") {
            val authorRepo = getRepository("author") as AuthorCategoryRepository?
            return authorRepo?.findItem(landscapeId)
        }
        val category = itemsByCategory[categoryId] ?: return null
        return category.items.firstOrNull { it.landscapeId == landscapeId }
    }

    /**
     * Only author and recent items can be deleted; any other category id throws.
     */
    fun deleteItem(item: LandscapeItem) {
        when (item.categoryId) {
            "author" -> {
                val authorRepo = getRepository("author") as AuthorCategoryRepository?
                authorRepo?.removeItem(item)
            }
            "recent" -> {
                val recentRepo = getRepository("recent") as RecentCategoryRepository?
                recentRepo?.removeItem(item)
            }
            else -> throw IllegalStateException("Not supported")
        }
    }

    /**
     * For each ordered id, a registered repository appends its categories. Ids without a
     * repository add a built-in item unless the organizer is disabled. Each result is then stored
     * in the map and reloaded if needed, and the list is published last.
     */
    fun loadItems() {
        Initializer.ensureInitialized()
        val st = Clock.now()
        var categories:MutableList<CategoryItem> = ArrayList<CategoryItem>()
        for (id in categoryOrder) {
            val repository = categoryRepositories[id]
            if (repository != null) {
                // Copies the returned list each time, so the next repository gets a mutable list.
                categories = ArrayList<CategoryItem>(repository.appendCategories(categories))
            }
            // category has built in implementation
            if (repository != null) {
                continue
            }
            // load default categories
            if (landscapeOrganizerParams.isDisabled) {
                continue
            }
            when (id) {
                "create_landscape" -> categories.add(getCreateLandscapeItem())
                "current" -> categories.add(getCurrentLandscapeItem())
            }
        }
        for (item in categories) {
            if (item.id != "banner") {
                itemsByCategory[item.id] = item
            }
            // && binds before ||: author reloads when any of its items is available, and every
            // other category reloads only when needsReload is set.
            if (item.needsReload || item.id == "author" && item.items.any { it.isAvailable }) {
                reloadCategory(item.id)
            }
        }
        val et = Clock.now()
        Log.debug(logTag, "loadItems: finished in ${et - st} ms")
        categoryList.set(categories)
    }

    /**
     * lazy returns the same instances on every load.
     */
    private val createLandscapeItem = lazy { CategoryItem("create_landscape", Strings.translate("Create landscape")) }
    private val currentLandscapeItem = lazy { CategoryItem("current", Strings.translate("Current")) }

    /**
     * Returns null when the repository has no random id to offer.
     */
    fun getRandomViewItem(): LandscapeItem? {
        val repository = checkNotNull(getRepository("random")) as RandomCategoryRepository
        val randomId = repository.randomLandscapeId() ?: return null
        return createRandomViewItem(randomId)
    }

    /**
     * Reloads the whole category; the deleted items are only counted in the log.
     */
    fun onLandscapesDeleted(category: String, items: List<LandscapeItem>) {
        Log.debug(logTag, "onLandscapesDeletedFromCategory: cat=$category, count=${items.size}")
        reloadCategory(category)
    }

    /**
     * Random reloads synchronously and returns null. A missing recent category is created first,
     * and the task then looks the category up again. An empty category gets needsReload and the
     * same list is published again, so listeners see the flag before the task ends.
     */
    fun reloadCategory(category: String): Task? {
        Log.debug(logTag, "reloadCategoryItems: $category")
        Initializer.ensureInitialized()
        if ("random" == category) {
            reloadRandomCategory()
            return null
        }
        val categoryItem = getCategoryItem(category)
        if (categoryItem == null && "recent" == category) {
            ensureRecentCategory()
        }
        if (categoryItem != null && categoryItem.items.isEmpty() && categoryList.value != null) {
            categoryItem.needsReload = true
            categoryList.set(categoryList.value)
        }
        return startReloadTask(category)
    }

    /**
     * The near repository is always registered, so a null location throws here.
     */
    fun applyOrganizerParams(landscapeOrganizerParams: LandscapeOrganizerParams) {
        this.landscapeOrganizerParams = landscapeOrganizerParams
        val nativeRepo = getRepository("native") as NativeCategoryRepository?
        nativeRepo?.params = landscapeOrganizerParams
        val authorRepo = getRepository("author") as AuthorCategoryRepository?
        authorRepo?.params = landscapeOrganizerParams
        val recentRepo = getRepository("recent") as RecentCategoryRepository?
        recentRepo?.params = landscapeOrganizerParams
        val randomRepo = getRepository("random") as RandomCategoryRepository?
        randomRepo?.setRandomSelected("#random" == landscapeOrganizerParams.selectedCategory)
        val nearRepo = getRepository("near") as NearCategoryRepository?
        nearRepo?.setLocation(landscapeOrganizerParams.location ?: throw IllegalStateException("Required value was null."))
    }

    /**
     * The showcase value must already be set, or !! throws. Null data returns without change.
     */
    fun removeShowcaseItem(category: String, landscapeId: String) {
        val repository = getRepository("showcaseRepo")
        if (repository is ShowcaseRepository) {
            val data = repository.valueEvent.value!!.data ?: return
            val item = data.firstOrNull { it.id == category }
                ?.items?.firstOrNull { it.landscapeId == landscapeId }

            if (item != null) {
                repository.removeItem(item)
            }
        }
    }

    /**
     * Throws when info is null. Only author and recent repositories can allow removal, and every
     * other case returns false.
     */
    fun canRemoveItem(item: LandscapeItem): Boolean {
        val info = item.info ?: throw IllegalStateException("Required value was null.")
        info.getLocalPath()
        if (item.categoryId == "author") {
            val repository = getRepository("author")
            if (repository is AuthorCategoryRepository) {
                return repository.canRemove(item)
            }
        }
        if (item.categoryId == "recent") {
            val repository = getRepository("recent")
            if (repository is RecentCategoryRepository) {
                return repository.canRemove(item)
            }
        }
        return false
    }

    /**
     * Author is checked before recent, so a landscape in both reports "author".
     */
    fun findCategoryOf(landscapeId: String): String? {
        val repository = getRepository("author") as AuthorCategoryRepository?
        if (repository != null && repository.containsLandscape(landscapeId)) {
            return "author"
        }
        val repository2 = getRepository("recent") as RecentCategoryRepository?
        if (repository2 != null && repository2.containsLandscape(landscapeId)) {
            return "recent"
        }
        Log.debug(logTag, "Could not find category for $landscapeId")
        return null
    }

    /**
     * Detaches this instance's listeners from the author and recent repositories, disposes the
     * showcase and native repositories, then drops all subscribers of both events.
     */
    fun dispose() {
        val showcase = getRepository("showcaseRepo") as ShowcaseRepository?
        showcase?.valueEvent?.remove(itemsLoadedListener)
        showcase?.dispose()

        val authorCategoryRepository = getRepository("author") as AuthorCategoryRepository?
        authorCategoryRepository?.changeSignal?.remove(authorChangeListener)

        val recentCategoryRepository = getRepository("recent") as RecentCategoryRepository?
        recentCategoryRepository?.changeSignal?.remove(recentChangeListener)

        val nc = getRepository("native") as NativeCategoryRepository?
        nc?.dispose()

        viewItemChangeEvent.removeAll()
        categoryList.removeAll()
    }

    /**
     * Needs a published list. Categories are searched in list order, and the first item matching
     * both id and condition wins.
     */
    fun findLandscapeItem(
        landscapeId: String,
        condition: (item: LandscapeItem) -> Boolean): LandscapeItem? {
        val categories = checkNotNull(categoryList.value)
        var item: LandscapeItem? = null
        for (category in categories) {
            item = findItem(category.items, landscapeId, condition)
            if (item != null) {
                return item
            }
        }
        return item
    }

    /**
     * A repository that is not required can still be reached by id but is skipped by loadItems and
     * sorts after the ordered ids.
     */
    private fun registerCategory(id: String, repository: CategoryRepository, required: Boolean) {
        categoryRepositories[id] = repository
        if (required) {
            categoryOrder.add(id)
        }
    }

    /**
     * The showcase repository is always registered in init, so the check only fails if that
     * changes.
     */
    val showcaseRepo: ShowcaseRepository
        get() {
            return checkNotNull(getRepository("showcaseRepo")) as ShowcaseRepository
        }

    @JvmField
    var viewItemChangeEvent = Signal<ItemChangeEvent>()

    /**
     * Registration order sets the category order. Without limited mode it is create_landscape,
     * native, random, near, author, recent, showcaseRepo; in limited mode it is native, near,
     * showcaseRepo.
     */
    init {
        Initializer.ensureInitialized()
        if (!AppSettings.isLimited()) {
            categoryOrder.add("create_landscape")
        }
        val nativeRepo = NativeCategoryRepository()
        registerCategory("native", nativeRepo, true)
        nativeRepo.changeSignal.add(nativeChangeListener)
        registerCategory("random", RandomCategoryRepository(), !AppSettings.isLimited())
        registerCategory("near", NearCategoryRepository(), true)
        // The author and recent repositories are referenced without construction, so every
        // ViewItemRepository shares them. Each instance adds its own listener, which dispose
        // removes.
        val authorRepo = AuthorCategoryRepository
        registerCategory("author", authorRepo, !AppSettings.isLimited())
        authorRepo.changeSignal.add(authorChangeListener)
        val recentRepo = RecentCategoryRepository
        registerCategory("recent", recentRepo, !AppSettings.isLimited())
        recentRepo.changeSignal.add(recentChangeListener)
        val showcase = ShowcaseRepository()
        registerCategory("showcaseRepo", showcase, true)
        showcase.valueEvent.add(itemsLoadedListener)
    }
}
