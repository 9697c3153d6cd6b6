/*
 * Runs the comments screen for one landscape: it loads the signed-in user and then the comment
 * tree, pages in more comments, and handles sign-in, posting, replies, deletion and moderation.
 * Results go to the screen through ValueEvent fields it can observe and through nullable callback
 * properties it sets. Comments are kept as a tree, but the screen addresses them by their position
 * in a depth-first flattened list. Each async operation runs in a coroutine on Dispatchers.Main
 * and either waits for a repository future's finish signal or switches to Dispatchers.IO.
 * initialize must be called first, because shortId and hex read the arguments it stores.
 */
package app.comments2

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import blocklist.Commenter
import comments.CommentsRepository
import comments.Pagination
import core.Clock
import log.Log2
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import setup.Initializer
import screen.ScreenArgs
import rs.lib.mp.event.ValueEvent
import log.LogRedactor
import i18n.Strings
import commentersui.CommentersState
import comments.LoadState
import comments.MenuItem
import comments.UiMessage
import yo.lib.mp.model.Store
import yo.lib.mp.model.YoModel

/**
 * Most work starts on the main dispatcher, and each operation has its own
 * CoroutineExceptionHandler that turns an uncaught failure back into an error state or message.
 */
class CommentsViewModel : ViewModel() {
    val canLoadMore: ValueEvent<Boolean> = ValueEvent(false)
    /**
     * Set to false when a load or send starts and to true once comments have been applied or a
     * send has ended.
     */
    val isLoading: ValueEvent<Boolean> = ValueEvent(false)
    val loadState: ValueEvent<LoadState?> = ValueEvent(LoadState.DEFAULT)
    val isSending: ValueEvent<Boolean> = ValueEvent(false)
    val comments: ValueEvent<List<CommentNode>?> = ValueEvent(null)
    val currentUser: ValueEvent<Commenter?> = ValueEvent(null)
    /**
     * Callbacks stay null until the screen sets them, so every call uses ?.invoke and does nothing
     * while they are unset.
     */
    var onItemClick: ((Int, CommentNode) -> Unit)? = null
    var onBlock: ((Int, String) -> Unit)? = null
    var onShadowBan: ((Int, String) -> Unit)? = null
    var onMessage: ((UiMessage) -> Unit)? = null
    /**
     * lateinit with no null check, so it must be assigned before showCommentActions is called or
     * that call throws.
     */
    lateinit var onShowCommentActionsPopup: ((List<MenuItem?>) -> Unit)
    var cancelAction: (() -> Unit)? = null
    var retryAction: (() -> Unit)? = null
    var onCommentsLoaded: ((List<CommentNode>) -> Unit)? = null
    var onSignInStatus: ((LoadState) -> Unit)? = null
    var onStatusChange: ((LoadState) -> Unit)? = null
    var onReplyAdded: ((Int, CommentNode) -> Unit)? = null
    var onItemSelected: ((Int) -> Unit)? = null
    var onEdit: ((Int, CommentNode) -> Unit)? = null
    var onReportComment: ((String, String) -> Unit)? = null
    var onNameRequired: ((String) -> Unit)? = null
    private var onDetachAction: (() -> Unit)? = null
    private var onCancelAction: (() -> Unit)? = null
    /**
     * Holds a post or reply the user asked for while signed out; submitName and signInWithGoogle
     * run it once sign-in is confirmed, then clear it.
     */
    private var pendingAction: (() -> Unit)? = null
    /**
     * Only the latest deleteComment job is kept here, and onCleared cancels only that one.
     */
    private var job: Job? = null
    private lateinit var arguments: ScreenArgs
    private val repository =
        CommentsRepository()

    /**
     * Pairs a found node with its index in the depth-first flattened list, the same index the
     * screen uses as a position.
     */
    private inner class CommentLocation(
        val item: CommentNode,
        val index: Int
    )

    private val shortId: String
        get() {
            // Falls back to an empty string when the argument is missing; loading and verifying
            // check it with check() and throw IllegalStateException when it is empty.
            val shortId = arguments.getString("shortId", "")
            // Removes the prefix, so "com.yowindow.abc" becomes "abc". replace removes every
            // occurrence of the text, not just a leading one.
            if (shortId.startsWith("com.yowindow.")) {
                return shortId.replace("com.yowindow.", "")
            }
            return shortId
        }
    /**
     * When set, the screen shows a single comment thread instead of the paged list, and the thread
     * is focused on this comment.
     */
    private val hex: String?
        get() = arguments.getStringOrNull("hex")

    private fun loadCurrentUser() {
        // This scope is not viewModelScope, so clearing the ViewModel does not cancel this
        // coroutine.
        val scope = CoroutineScope(Dispatchers.Main + loadErrorHandler())
        scope.launch {
            isLoading.setValue(false)
            loadState.setValue(LoadState.PROGRESS)

            // The user is fetched on the IO dispatcher; the result is then handled back on Main.
            val user = withContext(Dispatchers.IO) {
                repository.fetchCurrentUser()
            }

            if (user != null) {
                currentUser.setValue(user)
            }

            // Comments are loaded only after a user was found; a null user ends in the ERROR state
            // through applyComments(null).
            if (user != null) {
                startLoadingComments()
            } else {
                applyComments(null)
            }
        }
    }

    /**
     * A null list means the load failed and only sets ERROR. Otherwise the list is published and
     * loading more is allowed only while the repository reports a signed-in user.
     */
    private fun applyComments(comments: List<CommentNode>?) {
        if (comments == null) {
            loadState.setValue(LoadState.ERROR)
        } else {
            isLoading.setValue(true)
            loadState.setValue(LoadState.DEFAULT)
            this.comments.setValue(comments)
            canLoadMore.setValue(repository.isSignedIn)
        }
    }

    /**
     * Used after paging. The stored list is the repository's whole accumulated list, but
     * onCommentsLoaded gets only the batch carried by the future.
     */
    private fun applyCommentsAndNotify(comments: List<CommentNode>?) {
        if (comments == null) {
            loadState.setValue(LoadState.ERROR)
        } else {
            isLoading.setValue(true)
            loadState.setValue(LoadState.DEFAULT)
            this.comments.setValue(repository.getComments())
            onCommentsLoaded?.invoke(comments)
        }
    }

    /**
     * Converts a fetch result into a CommentersState for verifyUser's caller, where null becomes
     * error(null).
     */
    private fun deliverComments(comments: List<CommentNode>?, callback: (CommentersState) -> Unit) {
        if (comments == null) {
            callback(CommentersState.error(null))
        } else {
            callback(CommentersState.success(comments))
        }
    }

    private fun applyCommentsAndFocus(comments: List<CommentNode>?) {
        val hex = this.hex
        // Used only in single-comment mode, so it does nothing when no hex argument is set.
        if (hex == null) return

        if (comments == null) {
            loadState.setValue(LoadState.ERROR)
        } else {
            isLoading.setValue(true)
            loadState.setValue(LoadState.DEFAULT)
            this.comments.setValue(comments)
            // Searches the list that was just stored, so the index it finds matches what the
            // screen now shows.
            findCommentByHex(hex)?.let {
                onItemClick?.invoke(it.index, it.item)
            }
            canLoadMore.setValue(repository.isSignedIn)
        }
    }

    // Walks the comment tree depth-first; the index is the position in the flattened list.
    private fun findCommentByHex(hex: String): CommentLocation? {
        // Returns null when no list has been published yet.
        val queue = (this.comments.value ?: return null).toMutableList()
        var index = 0
        while (queue.isNotEmpty()) {
            val item = queue.removeAt(0)
            if (item.hex == hex) {
                return CommentLocation(item, index)
            }
            if (item.children.isNotEmpty()) {
                // Children are put at the front so they are visited before later siblings. For
                // [A(B, C), D] the queue goes [A, D], then [B, C, D], giving the indices A=0, B=1,
                // C=2 and D=3.
                queue.addAll(0, item.children)
            }
            index++
        }
        return null
    }

    /**
     * Uses the same pre-order numbering as findCommentByHex, so a position from the screen maps
     * back to the same node.
     */
    private fun findCommentByIndex(index: Int, list: List<CommentNode>): CommentNode {
        val queue = list.toMutableList()
        var currentIndex = 0
        while (queue.isNotEmpty()) {
            val item = queue.removeAt(0)
            if (currentIndex == index) {
                return item
            }
            if (item.children.isNotEmpty()) {
                queue.addAll(0, item.children)
            }
            currentIndex++
        }
        // A position past the end of the flattened tree throws. The count in the message is only
        // the number of top-level items.
        throw RuntimeException("Item NOT found for index=$index, count=${list.size}")
    }

    /**
     * Matches by hex rather than by identity, so an equal comment from a newer fetch is still
     * found at its current position.
     */
    private fun indexOfComment(comment: CommentNode, list: List<CommentNode>): Int {
        val queue = list.toMutableList()
        var currentIndex = 0
        while (queue.isNotEmpty()) {
            val item = queue.removeAt(0)
            if (comment.hex == item.hex) {
                return currentIndex
            }
            if (item.children.isNotEmpty()) {
                queue.addAll(0, item.children)
            }
            currentIndex++
        }
        throw RuntimeException("Item NOT found hex=${comment.hex}, count=${list.size}")
    }

    /**
     * Fetches a single comment by its hex and reports success or failure through the callback. An
     * exception is also reported as error(null) by the handler.
     */
    fun verifyUser(
        item: CommentNode,
        callback: (CommentersState) -> Unit
    ) {
        Clock.get().checkThread()
        check(shortId.isNotEmpty())

        val scope = CoroutineScope(Dispatchers.Main + verifyErrorHandler(callback))
        scope.launch {
            val comments = withContext(Dispatchers.IO) {
                repository.fetchComment(shortId, item.hex)
            }
            deliverComments(comments, callback)
        }
    }

    /**
     * Runs in viewModelScope, so it is cancelled when the ViewModel is cleared. Any failure goes
     * to banErrorHandler, which resets isSending and shows an error.
     */
    fun banUser(position: Int) {
        val list = comments.value ?: return
        val item = findCommentByIndex(position, list)
        viewModelScope.launch(banErrorHandler() + Dispatchers.Main) {
            isSending.value = true

            // Turns the future's finish signal into a suspension point: the coroutine waits in
            // receive until the lambda sends.
            val channel = Channel<Unit>()
            val future = repository.banUser(item.author.userId)
            future.onFinishSignal.addOnceLambda { channel.trySend(Unit) }
            channel.receive()
            isSending.value = false
            // Builds the settings path shown in the success text from three localized labels
            // joined with "/".
            val url = Strings.get("Settings") + "/" + Strings.get("Advanced") + "/" + Strings.get("Banned accounts")
            val successMsg = Strings.format("{0} banned", item.author.name) + "\n" +
                    Strings.format("You can unban the user in {0}", url)
            val message = UiMessage(if (future.isSuccess) successMsg else Strings.get("Error"), true)
            onMessage?.invoke(message)
            if (future.isSuccess) {
                // Empties the list and then reloads, so the banned author's comments disappear
                // from the screen.
                clearAndFetchComments()
            }
        }
    }

    /**
     * Only asks for confirmation through onShadowBan with a localized question; nothing is changed
     * here.
     */
    fun confirmShadowBan(position: Int) {
        val list = comments.value ?: return
        val item = findCommentByIndex(position, list)
        onShadowBan?.invoke(position, Strings.format("Are you sure to shadow-ban {0}?", item.author.name))
    }

    fun confirmBlock(position: Int) {
        val list = comments.value ?: return
        val item = findCommentByIndex(position, list)
        onBlock?.invoke(position, Strings.format("Are you sure to block {0}?", item.author.name))
    }

    /**
     * Works like banUser, but the repository call returns a Boolean directly and runs on the IO
     * dispatcher through async and await.
     */
    fun blockUser(position: Int) {
        val list = comments.value ?: return
        val item = findCommentByIndex(position, list)
        viewModelScope.launch(blockErrorHandler() + Dispatchers.Main) {
            isSending.value = true
            val success = async(Dispatchers.IO) { repository.blockUser(item.author.userId) }.await()
            isSending.value = false
            val url = Strings.get("Settings") + "/" + Strings.get("Advanced") + "/" + Strings.get("Blocked accounts")
            val successMsg = Strings.format("{0} blocked", item.author.name) + "\n" +
                    Strings.format("You can unblock the user in {0}", url)
            val message = UiMessage(if (success) successMsg else Strings.get("Error"), true)
            onMessage?.invoke(message)
            if (success) {
                clearAndFetchComments()
            }
        }
    }

    /**
     * Clears the repository cache after the screen's cancel action runs.
     */
    fun cancelSignIn() {
        Log2.d("CommentsViewModel", "onCancelSignIn")
        cancelAction?.invoke()
        repository.clearCache()
    }

    /**
     * Triggers paging only in list mode, for items of depth 1 or less, when idle, when the total
     * is known and nonzero, and when fewer comments are loaded than the total. For example, with a
     * total of 50 and 20 loaded it pages; with 50 loaded it stops.
     */
    fun onCommentShown(item: CommentNode) {
        if (hex != null) return
        if (item.depth > 1) return
        if (loadState.value != LoadState.DEFAULT) return
        if (repository.pagination.total == 0) return
        if (repository.getComments().size >= repository.pagination.total) return

        val list = comments.value ?: return
        // Compares against the last top-level item, so paging starts when the end of the list is
        // reached.
        if (item == list.last()) {
            Log2.d("CommentsViewModel", "onCommentItemShown: last item shown $item")
            loadMoreComments()
        }
    }

    fun selectItem(position: Int) {
        onItemSelected?.invoke(position)
    }

    fun deleteComment(commentItem: CommentNode) {
        // The repository call is made directly on Main. A false result and a thrown exception both
        // lead to the same non-blocking "Error" message.
        job = CoroutineScope(Dispatchers.Main + deleteErrorHandler()).launch {
            val success = repository.deleteComment(commentItem.hex)
            if (!success) {
                onMessage?.invoke(UiMessage(Strings.get("Error"), false))
            }
        }
    }

    fun dismiss() {
        cancelAction?.invoke()
    }

    /**
     * When signed out, the post is kept in pendingAction and the screen's retryAction is invoked;
     * the post runs only after sign-in succeeds.
     */
    fun submitComment(message: String) {
        if (repository.isSignedIn) {
            postComment(message)
        } else {
            pendingAction = { postComment(message) }
            retryAction?.invoke()
        }
    }

    fun clickItem(position: Int) {
        val list = comments.value ?: return
        val item = findCommentByIndex(position, list)
        onItemClick?.invoke(position, item)
    }

    /**
     * The report body holds the quoted comment text, a link built from YoModel.rootDomain and
     * shortId with a #commento- anchor for the comment's hex, and the author. The author is
     * appended through its string form.
     */
    fun reportComment(position: Int) {
        val list = comments.value ?: return
        val item = findCommentByIndex(position, list)
        val title = "Bad comment"
        val body = buildString {
            append("\"${item.text}\"")
            append("\n")
            append("\n")
            append("http://landscape.").append(YoModel.rootDomain).append("/l/").append(shortId)
            append("#commento-").append(item.hex)
            append("\n")
            append("\n")
            append("Author: ").append(item.author)
            append("\n")
            append("\n")
            append("\n")
        }
        onReportComment?.invoke(title, body)
    }

    fun retryLoad() {
        startLoadingComments()
    }

    /**
     * Same deferral as submitComment, but the stored lambda also clears pendingAction itself.
     */
    fun replyToComment(message: String, replyCommentItem: CommentNode) {
        if (repository.isSignedIn) {
            postReply(message, replyCommentItem)
        } else {
            pendingAction = {
                postReply(message, replyCommentItem)
                pendingAction = null
            }
            retryAction?.invoke()
        }
    }

    /**
     * Disposes the repository and drops the screen callbacks so that nothing calls back into a
     * destroyed screen.
     */
    override fun onCleared() {
        repository.dispose()
        (isLoading as? ValueEvent<*>)?.clear2()
        retryAction = null
        cancelAction = null
        onDetachAction = null
        onBlock = null
        onNameRequired = null
        onMessage = null
        onReportComment = null
        job?.cancel()
        job = null
        onStatusChange = null
        onCancelAction = null
        onItemClick = null
        (canLoadMore as? ValueEvent<*>)?.clear2()
    }

    /**
     * Menu ids: 0 Reply always, 1 Delete, 2 Report, 3 Block and 4 Shadow-ban. A signed-in
     * moderator viewing someone else's comment gets 0 to 4, an author viewing their own comment
     * gets 0 and 1, and a signed-out user gets 0 and 2.
     */
    fun showCommentActions(position: Int, commentItem: CommentNode) {
        val user = currentUser.value
        val isUserSignedIn = user != null
        val isAuthorCurrentUser = user?.let { commentItem.author.userId == it.userId } ?: false

        val items = mutableListOf<MenuItem?>().apply {
            add(MenuItem(0, Strings.get("Reply")))
            // Delete is offered when signed in and either a moderator or the comment's author.
            if ((pagination.isModerator() || isAuthorCurrentUser) && isUserSignedIn) {
                add(MenuItem(1, Strings.get("Delete")))
            }
            // Report is hidden only from the signed-in author of the comment.
            if (!isUserSignedIn || !isAuthorCurrentUser) {
                add(MenuItem(2, Strings.get("Report")))
            }
            if (user != null && commentItem.author.userId != user.userId) {
                add(MenuItem(3, Strings.format("Block {0}", commentItem.author.name)))
            }
            // Shadow-ban needs the same conditions as Block plus moderator rights from the
            // pagination data.
            if (user != null && commentItem.author.userId != user.userId && pagination.isModerator()) {
                add(MenuItem(4, Strings.format("Shadow-ban {0}", commentItem.author.name)))
            }
        }
        onShowCommentActionsPopup.invoke(items)
    }

    /**
     * Read live from the repository, so it reflects the state after the latest fetch.
     */
    val pagination: Pagination
        get() = repository.pagination

    /**
     * The token is only logged in redacted form. The store chosen at build time decides which
     * provider completes the sign-in.
     */
    fun onSignInSuccess(token: String) {
        Log2.i("CommentsViewModel", "onSignInSuccess: token=" + LogRedactor.redact(token))
        if (YoModel.store == Store.HUAWEI) {
            signInWithHuaweiToken(token)
        } else {
            signInWithGoogle(token)
        }
    }

    /**
     * Clears the cached data and the user, and disables paging until the user signs in again.
     */
    fun signOut() {
        repository.clearCache()
        canLoadMore.setValue(false)
        currentUser.setValue(null)
    }

    /**
     * Stores the arguments first, because shortId and hex read them during every later load.
     */
    fun initialize(args: ScreenArgs) {
        this.arguments = args

        // When a list already exists, this ViewModel survived a screen recreation. The list is
        // published again from the repository on a later Clock tick and nothing is fetched.
        isLoading.value = comments.value != null
        if (comments.value != null) {
            Clock.get().post {
                comments.setValue(repository.getComments())
            }
            canLoadMore.setValue((repository.isSignedIn))
            return
        }
        // Re-emits PROGRESS on a later tick so a newly attached screen sees a load that is still
        // running.
        if (loadState.value === LoadState.PROGRESS) {
            Clock.get().post { loadState.setValue(LoadState.PROGRESS) }
        }
        // A signed-in session without a cached user loads the user first; loadCurrentUser then
        // starts the comment fetch itself.
        if (repository.isSignedIn && repository.getCachedUser() == null) {
            loadCurrentUser()
        } else {
            startLoadingComments()
        }
    }

    private fun startLoadingComments() {
        Clock.get().checkThread()
        check(shortId.isNotEmpty())

        // Failures while fetching only set ERROR; retryLoad starts this again.
        val scope = CoroutineScope(Dispatchers.Main + fetchErrorHandler())
        scope.launch {
            fetchComments()
        }
    }

    /**
     * The error handler is created but not attached here; success or failure is reported through
     * the future's finish signal.
     */
    fun loadMoreComments() {
        Clock.get().checkThread()
        check(shortId.isNotEmpty())
        loadMoreErrorHandler()
        isLoading.value = false
        loadState.value = LoadState.PROGRESS

        val future = repository.fetchMore(shortId)
        future.onFinishSignal.addOnceLambda {
            // A failed future passes null, which sets ERROR and leaves the stored list as it was.
            applyCommentsAndNotify(if (future.isSuccess) future.comments else null)
        }
    }

    /**
     * Publishes an empty list first so old comments are not shown while the reload runs.
     */
    private suspend fun clearAndFetchComments() {
        comments.value = emptyList()
        fetchComments()
    }

    /**
     * Shared by the first load, retry, and the reloads after ban, block and sign-in. It suspends
     * until the fetch has finished and the result is applied.
     */
    private suspend fun fetchComments() {
        Initializer.ensureInitialized()

        isLoading.value = false
        loadState.value = LoadState.PROGRESS

        val hex = this.hex
        // Single-comment mode fetches just the thread for hex and focuses it; otherwise the first
        // page is fetched through a future.
        if (hex != null) {
            val comments = withContext(Dispatchers.IO) {
                repository.fetchComment(shortId, hex)
            }
            applyCommentsAndFocus(comments)
        } else {
            val channel = Channel<Unit>()
            val future = repository.fetchComments(shortId)
            future.onFinishSignal.addOnceLambda { channel.trySend(Unit) }
            channel.receive()
            // On success the list is read from the repository rather than from the future.
            val comments = if (future.isSuccess) repository.getComments() else null
            applyComments(comments)
        }
    }

    /**
     * The flags are reset before the null check, so both a normal return and the thrown exception
     * leave isSending false.
     */
    private fun postComment(comment: String) {
        CoroutineScope(Dispatchers.Main + postCommentErrorHandler()).launch {
            onStatusChange?.invoke(LoadState.PROGRESS)
            isSending.value = true
            isLoading.value = false
            val dto = withContext(Dispatchers.IO) {
                repository.postComment(shortId, comment)
            }
            isSending.value = false
            isLoading.value = true
            // The exception goes to postCommentErrorHandler, which reports ERROR through
            // onStatusChange.
            if (dto == null) throw Exception("Error sending comment")

            onStatusChange?.invoke(LoadState.SUCCESS)
            // Passes -1 as the position, while replies pass the reply target's flattened index.
            onReplyAdded?.invoke(-1, dto)
        }
    }

    /**
     * Progress and the result are reported through onSignInStatus, not onStatusChange.
     */
    private fun postReply(comment: String, replyCommentItem: CommentNode) {
        CoroutineScope(Dispatchers.Main + postReplyErrorHandler()).launch {
            onSignInStatus?.invoke(LoadState.PROGRESS)
            val dto = withContext(Dispatchers.IO) {
                repository.postReply(shortId, comment, replyCommentItem)
            }

            if (dto != null) {
                onSignInStatus?.invoke(LoadState.SUCCESS)
                val list = checkNotNull(comments.value)
                // Throws if the reply target is no longer in the list, and checkNotNull throws if
                // no list is loaded. In both cases postReplyErrorHandler reports ERROR.
                val position = indexOfComment(replyCommentItem, list)
                onReplyAdded?.invoke(position, dto)
            } else {
                onSignInStatus?.invoke(LoadState.ERROR)
            }
        }
    }

    /**
     * Completes sign-in for an account that needs a display name. An empty name throws at check
     * before any coroutine starts.
     */
    fun submitName(name: String) {
        Log2.d("CommentsViewModel", "updateNameAndFinishSignIn: $name")
        check(name.isNotEmpty())
        CoroutineScope(Dispatchers.Main + submitNameErrorHandler()).launch {
            isSending.setValue(true)
            var user: Commenter? = null
            val channel = Channel<Unit>()
            // The channel is reused below for the second wait, on confirmSignIn.
            val future = repository.submitName(name)
            future.onFinishSignal.addOnceLambda { channel.trySend(Unit) }
            channel.receive()
            if (future.isSuccess) {
                user = repository.getCachedUser()
            }
            var confirmed = false
            // A user counts as confirmed only if the name call succeeded and the repository then
            // has a cached user.
            if (user != null) {
                currentUser.value = user
                confirmed = true
            }

            if (confirmed) {
                // Sign-in for this landscape is confirmed, and the list is reloaded, before any
                // deferred post runs.
                repository.confirmSignIn(shortId).onFinishSignal.addOnceLambda { channel.trySend(Unit) }
                channel.receive()
                clearAndFetchComments()

                if (pendingAction != null) {
                    pendingAction?.invoke()
                    pendingAction = null
                }
            }
            // canLoadMore ends as the sign-in result: true only after confirmation and reload.
            canLoadMore.value = confirmed
            isSending.value = false
            Log2.d("CommentsViewModel", "updateNameAndFinishSignIn: finished ok=$confirmed")
        }
    }

    /**
     * Steps: wait for the token sign-in, confirm it for this landscape, set the user, reload the
     * list, run any deferred post, then enable paging.
     */
    fun signInWithGoogle(token: String) {
        Log2.d("CommentsViewModel", "signInWithGoogleToken")
        CoroutineScope(Dispatchers.Main + signInGoogleErrorHandler()).launch {
            isSending.value = true
            val channel = Channel<Unit>()
            val future = repository.signInWithGoogle(token)
            future.onFinishSignal.addOnceLambda { channel.trySend(Unit) }
            channel.receive()
            val confirmed = future.isSuccess

            // Stops if the coroutine was cancelled while waiting, leaving the flags as they are.
            if (!isActive) return@launch
            if (!confirmed) {
                canLoadMore.value = confirmed
                isSending.setValue(false)
                return@launch
            }

            // The same channel waits a second time for confirmSignIn to finish.
            repository.confirmSignIn(shortId).onFinishSignal.addOnceLambda { channel.trySend(Unit) }
            channel.receive()
            if (!isActive) return@launch
            currentUser.value = repository.getCachedUser()
            clearAndFetchComments()
            // The deferred post runs after the reload, so the list it uses to find its position is
            // already fresh.
            if (pendingAction != null) {
                pendingAction?.invoke()
                pendingAction = null
            }
            canLoadMore.value = confirmed
            isSending.setValue(false)
        }
    }

    /**
     * Does not use a coroutine: the finish lambda resets isSending and sets paging from the
     * result. It does not reload comments or run pendingAction.
     */
    fun signInWithHuaweiToken(idToken: String) {
        Log2.d("CommentsViewModel", "signInWithGoogleToken")
        Initializer.ensureInitialized()

        huaweiErrorHandler()
        isSending.value = true
        val future = repository.signInWithHuawei(idToken)
        future.onFinishSignal.addOnceLambda {
            isSending.value = false
            canLoadMore.value = future.isSuccess
        }
    }

    /**
     * Applying null sets the ERROR state.
     */
    private fun loadErrorHandler() = CoroutineExceptionHandler { _, _ ->
        applyComments(null)
    }

    private fun fetchErrorHandler() = CoroutineExceptionHandler { _, _ ->
        loadState.value = LoadState.ERROR
    }

    private fun loadMoreErrorHandler() = CoroutineExceptionHandler { _, _ ->
        loadState.value = LoadState.ERROR
    }

    /**
     * Sends error(null) to the callback, matching what deliverComments sends for a null result.
     */
    private fun verifyErrorHandler(callback: (CommentersState) -> Unit) = CoroutineExceptionHandler { _, _ ->
        callback(CommentersState.error(null))
    }

    /**
     * Resets isSending so the screen is not left in the sending state, and shows a blocking error
     * message.
     */
    private fun banErrorHandler() = CoroutineExceptionHandler { _, _ ->
        isSending.value = false
        onMessage?.invoke(UiMessage(Strings.get("Error"), true))
    }

    private fun blockErrorHandler() = CoroutineExceptionHandler { _, _ ->
        isSending.value = false
        onMessage?.invoke(UiMessage(Strings.get("Error"), true))
    }

    /**
     * Uses the same non-blocking message as a false result from deleteComment.
     */
    private fun deleteErrorHandler() = CoroutineExceptionHandler { _, _ ->
        onMessage?.invoke(UiMessage(Strings.get("Error"), false))
    }

    /**
     * Restores the same flags as a normal finish of postComment and reports ERROR.
     */
    private fun postCommentErrorHandler() = CoroutineExceptionHandler { _, _ ->
        isSending.value = false
        isLoading.value = true
        onStatusChange?.invoke(LoadState.ERROR)
    }

    private fun postReplyErrorHandler() = CoroutineExceptionHandler { _, _ ->
        onSignInStatus?.invoke(LoadState.ERROR)
    }

    /**
     * On failure sign-in counts as not done, so paging is disabled and sending is reset.
     */
    private fun submitNameErrorHandler() = CoroutineExceptionHandler { _, _ ->
        canLoadMore.value = false
        isSending.value = false
    }

    private fun signInGoogleErrorHandler() = CoroutineExceptionHandler { _, _ ->
        canLoadMore.value = false
        isSending.value = false
    }

    private fun huaweiErrorHandler() = CoroutineExceptionHandler { _, _ ->
        canLoadMore.value = false
        isSending.value = false
    }
}
