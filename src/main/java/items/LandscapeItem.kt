package items

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtils
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeServer

/**
 * One landscape as the landscape lists and cards show it: the category it is listed under, the
 * landscape's id, its thumbnail and title, and the state of its row. The landscape's own record
 * ([info]) is attached once it is known. An item written with [writeJson] reads back with
 * [fromJson]; only the listing fields travel, not the record.
 */
class LandscapeItem(category: String, landscapeId: String) {
    @JvmField
    val category: String = category

    /** The category under the name the organizer's lists are keyed by. */
    @JvmField
    val categoryId: String = category

    @JvmField
    val landscapeId: String = landscapeId

    /** The landscape's id, under the name the cover and card screens read it by. */
    @JvmField
    val id: String = landscapeId

    /** The landscape's record, once loaded. */
    @JvmField
    var info: LandscapeInfo? = null

    var landscapeInfo: LandscapeInfo?
        get() = info
        set(value) {
            info = value
        }

    @JvmField
    var thumbnailUrl: String? = null

    /** The short id of a remote landscape, the last part of its link (the whole id otherwise). */
    @JvmField
    var shortId: String = LandscapeServer.parseShortId(landscapeId)

    @JvmField
    var title: String? = null

    /** The name shown under the thumbnail; [hasName] tells whether there is one. */
    @JvmField
    var name: String? = null

    /** When the landscape was made or saved, in ms. */
    @JvmField
    var date: Long = 0L

    /** A list row that stands for no real landscape yet (a placeholder while loading). */
    @JvmField
    var isStub = false

    @JvmField
    var isLocal = false

    @JvmField
    var isSaved = false

    @JvmField
    var isHidden = false

    @JvmField
    var isRemovable = false

    /** The landscape's file has been read and its record attached. */
    @JvmField
    var isResolved = false

    @JvmField
    var skyEnabled = true

    @JvmField
    var selected = false

    /** Only the unlimited app opens the landscape; [unlocked] tells whether the user unlocked it anyway. */
    @JvmField
    var locked = false

    @JvmField
    var unlocked = false

    @JvmField
    var isCommentsEnabled = true

    /** The card was opened to choose where the landscape shows (a binding waits for it). */
    var isBindingPending = false

    @JvmField
    var enabled = true

    @JvmField
    var isDisposed = false

    /** A paid landscape; [purchased] once bought. */
    @JvmField
    var isPro = false

    @JvmField
    var purchased = false

    /** The landscape of the day, and one whose day is still to come. */
    @JvmField
    var isToday = false

    @JvmField
    var isFuture = false

    /** The text shown under the thumbnail in lists that show descriptions. */
    @JvmField
    var description: String? = null

    /** Checked in a list that picks several landscapes; highlighted while its menu is open ([activated]). */
    @JvmField
    var checked = false

    @JvmField
    var activated = false

    /** A badge ("new") over the thumbnail. */
    @JvmField
    var hasBadge = false

    /** A time shown with the item (ms, as text), null for none. */
    @JvmField
    var time: String? = null

    val hasDescription: Boolean
        get() = !description.isNullOrEmpty()

    val hasName: Boolean
        get() = !name.isNullOrEmpty()

    val hasTitle: Boolean
        get() = !title.isNullOrEmpty()

    /** Where the landscape comes from: its id, which for files and remote landscapes is a URL. */
    val url: String
        get() = landscapeId

    val isNative: Boolean
        get() = LandscapeInfo.isNative(landscapeId)

    /** A native landscape's id is its landscape id; the server names its files by it. */
    val nativeId: String
        get() = landscapeId

    /** The landscape's photo, from its record's default view when the record is known. */
    val photoUrl: String?
        get() {
            val i = info ?: return null
            return if (i.hasManifest) i.manifest.defaultView.photoUrl else null
        }

    /** A landscape can be opened when it is not locked, or has been unlocked. */
    val isAvailable: Boolean
        get() = !locked || unlocked

    fun isInfoLoaded(): Boolean = info != null

    fun setEnabled(value: Boolean) {
        enabled = value
    }

    fun getTimestamp(): Long = date

    fun setTimestamp(value: Long) {
        date = value
    }

    fun dispose() {
        isDisposed = true
    }

    fun writeJson(map: MutableMap<String, JsonElement>) {
        JsonUtils.put(map, "category", category)
        JsonUtils.put(map, "landscapeId", landscapeId)
        JsonUtils.put(map, "thumbnailUrl", thumbnailUrl)
        JsonUtils.put(map, "shortId", shortId)
        JsonUtils.put(map, "title", title)
        JsonUtils.put(map, "name", name)
        JsonUtils.putLong(map, "date", date)
        JsonUtils.putBoolean(map, "isLocal", isLocal)
        JsonUtils.putBoolean(map, "isSaved", isSaved)
        JsonUtils.putBoolean(map, "isRemovable", isRemovable)
        JsonUtils.putBoolean(map, "locked", locked)
        JsonUtils.putBoolean(map, "unlocked", unlocked)
        JsonUtils.putBoolean(map, "enabled", enabled)
        JsonUtils.putBoolean(map, "isCommentsEnabled", isCommentsEnabled)
    }

    fun toJson(): JsonObject {
        val map = LinkedHashMap<String, JsonElement>()
        writeJson(map)
        return JsonObject(map)
    }

    /** The text [fromArgs] reads back. */
    fun serialize(): String = JsonUtils.stringify(toJson())

    /** Two items are the same row when they list the same landscape under the same category. */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LandscapeItem) return false
        return category == other.category && landscapeId == other.landscapeId
    }

    override fun hashCode(): Int = 31 * category.hashCode() + landscapeId.hashCode()

    override fun toString(): String = "LandscapeItem(category=$category, landscapeId=$landscapeId)"

    companion object {
        /** Throws when the json has no landscape id. */
        @JvmStatic
        fun fromJson(json: JsonElement?): LandscapeItem {
            val landscapeId = checkNotNull(JsonUtils.getString(json, "landscapeId")) { "landscapeId missing" }
            val item = LandscapeItem(JsonUtils.getString(json, "category") ?: "", landscapeId)
            item.thumbnailUrl = JsonUtils.getString(json, "thumbnailUrl")
            JsonUtils.getString(json, "shortId")?.let { item.shortId = it }
            item.title = JsonUtils.getString(json, "title")
            item.name = JsonUtils.getString(json, "name")
            item.date = JsonUtils.getLong(json, "date", 0L)
            item.isLocal = JsonUtils.getBoolean(json, "isLocal", false)
            item.isSaved = JsonUtils.getBoolean(json, "isSaved", false)
            item.isRemovable = JsonUtils.getBoolean(json, "isRemovable", false)
            item.locked = JsonUtils.getBoolean(json, "locked", false)
            item.unlocked = JsonUtils.getBoolean(json, "unlocked", false)
            item.enabled = JsonUtils.getBoolean(json, "enabled", true)
            item.isCommentsEnabled = JsonUtils.getBoolean(json, "isCommentsEnabled", true)
            return item
        }

        /** Reads an item that a screen got in its arguments as [serialize]'s text. */
        @JvmStatic
        fun fromArgs(text: String?): LandscapeItem = fromJson(JsonUtils.parse(text))
    }
}
