/*
 * Loads, posts and deletes the comments of one landscape page, and signs commenters in, on the
 * comments server. List pages run as JsonPostLoader tasks whose finish listener parses the JSON
 * into a comment tree and appends it to the shared loaded list. That list's size is the offset for
 * the next page, and successful deletes also edit it. The other calls go through CommentoWebClient
 * and return their result directly. The token is read from CommenterSession on each request, while
 * submitName stores a new token and caches the commenter.
 */
package comments

import app.comments.CommentData
import app.comments.JsonPostLoader
import app.comments2.CommentNode
import blocklist.Commenter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import rs.lib.mp.json.JsonUtils
import settings.SettingsStore
import yo.landcape.ui.mp.comments.server.CommentoWebClient
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.server.YoServer

/**
 * A landscape's comments on the comments server (the page "/l/SHORT_ID"): the list, built into a
 * tree, new comments and replies, deletion, and blocking of commenters, for the commenter whose
 * token [CommenterSession] keeps. Signing in takes a name (the server's own sign-in).
 */
class CommentsRepository {
    /** A list load under way: [comments] holds the page that came, once it has. */
    class ListFuture internal constructor(private val task: JsonPostLoader) {
        val onFinishSignal get() = task.onFinishSignal
        /**
         * Set only by the repository's finish listener, and only when the response is a JSON
         * object; otherwise it stays null.
         */
        var comments: List<CommentNode>? = null
            internal set
        /**
         * A task that finished but returned no JSON object still reports false, because comments
         * stays null.
         */
        val isSuccess: Boolean
            get() = task.isSuccess && comments != null
    }

    private val client by lazy { CommentoWebClient() }
    /**
     * Filled by fetchCurrentUser and submitName and cleared by clearCache; posting reuses it as
     * the author.
     */
    private var cachedUser: Commenter? = null
    /**
     * Every node of every page loaded since the last fetchComments, in arrival order.
     */
    private val loaded = ArrayList<CommentNode>()
    /**
     * Overwritten by each page that loads.
     */
    val pagination = Pagination()

    val isSignedIn: Boolean
        get() = CommenterSession.token() != null

    /**
     * Without a session, list, post and delete requests still send a commenter token, the literal
     * "anonymous".
     */
    private val token: String
        get() = CommenterSession.token() ?: "anonymous"

    /**
     * A shallow copy, so a later page or delete doesn't change the list a caller holds; the nodes
     * are shared.
     */
    fun getComments(): List<CommentNode> = ArrayList(loaded)

    fun getCachedUser(): Commenter? = cachedUser

    fun fetchCurrentUser(): Commenter? {
        // With no token the server isn't asked and the cache keeps its value; otherwise the cache
        // is replaced, even by null.
        val user = client.getSelf(CommenterSession.token() ?: return null)?.commenter
        cachedUser = user
        return user
    }

    fun fetchComments(shortId: String): ListFuture {
        // Clearing first makes fetchMore send offset "0".
        loaded.clear()
        return fetchMore(shortId)
    }

    /** The next page after the comments loaded so far. */
    fun fetchMore(shortId: String): ListFuture {
        // Every value goes as a string; for example, after 20 loaded nodes the offset is "20".
        val body = payload("commenterToken" to token, "path" to path(shortId), "offset" to loaded.size.toString())
        val task = JsonPostLoader(url("comment/list"), body)
        val future = ListFuture(task)
        // On a response that isn't an object, loaded and pagination stay unchanged.
        task.onFinishSignal.addOnceLambda {
            val json = task.getJson() as? JsonObject ?: return@addOnceLambda
            val page = readTree(json, null)
            // Falls back to the page's own size: a 12-node page with no "total" gives 12.
            pagination.total = JsonUtils.getInt(json, "total", page.size)
            pagination.moderator = JsonUtils.getBoolean(json, "isModerator", false)
            loaded.addAll(page)
            future.comments = page
        }
        task.start()
        return future
    }

    /** The thread of the comment [hex]: its root comment with the replies under it. */
    fun fetchComment(shortId: String, hex: String): List<CommentNode>? {
        // The subtree is asked for under the comment's parent, or under the comment itself when
        // the server names no parent.
        val context = client.requestContext(hex) ?: return null
        val parent = context.parentHex.ifEmpty { hex }
        val response = client.subTreeCommentList(token, path(shortId), parent) ?: return null
        if (!response.isSuccess()) return null
        // Comments whose author isn't among the response's commenters are dropped.
        return response.comments.mapNotNull { c -> response.commenterOf(c)?.let { CommentTreeBuilder().fromResponse(it, c) } }
    }

    fun postComment(shortId: String, text: String): CommentNode? = post(shortId, text, CommentData.ROOT)

    fun postReply(shortId: String, text: String, parent: CommentNode): CommentNode? =
        post(shortId, text, parent.hex)?.also {
            // fromResponse sees only the author and response, so the reply's place is set here: a
            // parent at depth 0 gives depth 1.
            it.parentId = parent.hex
            it.depth = parent.depth + 1
        }

    private fun post(shortId: String, text: String, parentHex: String): CommentNode? {
        // The node needs an author, so a post with no cached commenter and no answer from the
        // server yields null.
        val user = cachedUser ?: fetchCurrentUser() ?: return null
        val response = client.postComment(token, path(shortId), text, parentHex) ?: return null
        if (!response.success) return null
        return CommentTreeBuilder().fromResponse(user, response)
    }

    /**
     * The client call runs on the IO dispatcher; the local list is changed only after the server
     * reports success.
     */
    suspend fun deleteComment(hex: String): Boolean = withContext(Dispatchers.IO) {
        val success = client.deleteComment(token, hex)?.isSuccess() == true
        if (success) removeLoaded(loaded, hex)
        success
    }

    private fun removeLoaded(list: MutableList<CommentNode>, hex: String): Boolean {
        if (list.removeAll { it.hex == hex }) return true
        // Removes matches at this level first, else searches each node's replies, stopping at the
        // first subtree that removed one; replies that aren't a MutableList are passed over.
        return list.any { removeLoaded(it.replies as? MutableList<CommentNode> ?: return@any false, hex) }
    }

    /**
     * True only when the server answered and reported success.
     */
    fun blockUser(userId: String): Boolean = client.blockCommenter(token, userId, "")?.isSuccess() == true

    /** A moderator's ban of a commenter, for every page. */
    fun banUser(userId: String): JsonPostLoader =
        start(JsonPostLoader(url("commenter/ban"), payload("commenterToken" to token, "commenterHex" to userId)))

    /** Signs in under [name]: the server makes the commenter and hands back its token. */
    fun submitName(name: String): JsonPostLoader {
        val task = JsonPostLoader(url("commenter/signin"), payload("name" to name))
        // The token, login and commenter are stored only when the response has both
        // "commenterToken" and "commenter".
        task.onFinishSignal.addOnceLambda {
            val json = task.getJson() as? JsonObject ?: return@addOnceLambda
            val newToken = JsonUtils.getString(json, "commenterToken") ?: return@addOnceLambda
            val commenter = json["commenter"] ?: return@addOnceLambda
            SettingsStore.setString(CommenterSession.KEY_TOKEN, newToken)
            SettingsStore.setString(CommenterSession.KEY_LOGIN, name)
            cachedUser = Commenter.fromJson(commenter)
        }
        return start(task)
    }

    /** The signed-in commenter is known to the page's comments (the server's "self"). */
    fun confirmSignIn(shortId: String): JsonPostLoader =
        start(JsonPostLoader(url("commenter/self"), payload("commenterToken" to token, "path" to path(shortId))))

    /** Google and Huawei sign-in are not served here: the account's token signs in as a name. */
    fun signInWithGoogle(idToken: String): JsonPostLoader = submitName(idToken)

    fun signInWithHuawei(idToken: String): JsonPostLoader = submitName(idToken)

    /**
     * Signs out locally: both settings keys are set to null.
     */
    fun clearCache() {
        cachedUser = null
        loaded.clear()
        SettingsStore.setString(CommenterSession.KEY_TOKEN, null)
        SettingsStore.setString(CommenterSession.KEY_LOGIN, null)
    }

    /**
     * Keeps the cached commenter and stored token.
     */
    fun dispose() {
        loaded.clear()
    }

    private fun readTree(json: JsonObject, skipId: String?): List<CommentNode> {
        val commenters = HashMap<String, Commenter>()
        // Commenters come keyed by id as an object, or as an array; in the object form an empty
        // userId takes its key, so lookups by id still match.
        when (val list = json["commenters"]) {
            is JsonObject -> list.forEach { (hex, value) ->
                commenters[hex] = Commenter.fromJson(value).also { if (it.userId.isEmpty()) it.userId = hex }
            }
            is JsonArray -> list.forEach { Commenter.fromJson(it).let { c -> commenters[c.userId] = c } }
            else -> {}
        }
        // Entries that aren't objects are skipped; a missing array gives an empty tree.
        val data = (json["comments"] as? JsonArray)?.mapNotNull { (it as? JsonObject)?.let(CommentData::fromJson) } ?: emptyList()
        return CommentTreeBuilder().buildTree(data, commenters, skipId)
    }

    private fun <T : JsonPostLoader> start(task: T): T {
        task.start()
        return task
    }

    /**
     * For example, "abc" gives "/l/abc".
     */
    private fun path(shortId: String) = "/l/$shortId"

    private fun url(endpoint: String) = YoServer.COMMENTO_URL_SCHEME + "commento." + YoModel.rootDomain + "/api/" + endpoint

    /**
     * Every value becomes a JSON string; with a repeated key, the last pair wins.
     */
    private fun payload(vararg pairs: Pair<String, String>): String =
        JsonUtils.stringify(JsonObject(pairs.associate { (k, v) -> k to JsonPrimitive(v) }))
}
