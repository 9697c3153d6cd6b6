/*
 * Loads a list of blocked or shadow-banned commenters and lets the user unblock single commenters
 * from it. applyArguments sets the mode from a Bundle, sets the title and starts the first load. A
 * load reads the commenter token, fetches through either the comments web client or a JSON POST
 * loader, and fills the commenters list. Whole-list progress goes out through loadingSignal, and
 * per-row changes go through onChanged. The row indices in those events refer to the commenters
 * list.
 */
package blocklist

import android.os.Bundle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.commento.CommentoUrls
import app.comments.CommentsResult
import app.comments.FetchRequest
import app.comments.ListResult
import app.comments.SingleResult
import app.comments.UnblockRequest
import app.log2.CommentLog
import buildinfo.BuildConfig
import comments.CommenterSession
import commentersui.CommenterStateChange
import commentersui.CommentersState
import i18n.Strings
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.event.ValueEvent
import app.comments.JsonPostLoader
import yo.landcape.ui.mp.comments.server.CommentoWebClient

/**
 * Loads the blocked or shadow-banned commenters list and unblocks single commenters.
 */
class BlockedCommentersViewModel : ViewModel() {
	/**
	 * This is assigned only in applyArguments, so reading listMode before that call throws
	 * UninitializedPropertyAccessException.
	 */
	private lateinit var args: Bundle

	val titleSignal = ValueEvent("YoWindow")
	val loadingSignal = ValueEvent(CommentersState.initial())
	/**
	 * This receives an "updated" change when a row's selected flag flips, and a "removed" change
	 * after a successful unblock.
	 */
	var onChanged: ((CommenterStateChange) -> Unit)? = null

	/**
	 * These are the rows that indices in unblockCommenter and in change events refer to; they are
	 * cleared and refilled on each successful load.
	 */
	private val commenters = mutableListOf<Commenter>()
	// Placeholder rows, not referenced anywhere.
	private val defaultCommenters = listOf(
		Commenter().apply {
			name = "name 1"
		},
		Commenter().apply {
			name = "name 2"
		},
		Commenter().apply {
			name = "name 3"
		},
	)

	/**
	 * A missing key falls back to BLOCKED, so an empty Bundle gives "blocked".
	 */
	val listMode: String
		get() = args.getString(KEY_MODE, BLOCKED)

	/**
	 * This returns null when the loader fails or its body is not a JSON object. A null or
	 * unsuccessful result is reported by loadCommenters as an error.
	 */
	private suspend fun fetchCommenters(token: String): CommentsResult? {
		// The banned list is loaded through JsonLoader in debug builds only.
		if (BuildConfig.DEBUG && listMode == BANNED) {
			val url = CommentoUrls.bannedUrl
			// The coroutine suspends at receive until the loader's one-time finish callback sends,
			// which turns the callback API into a suspend call.
			val done = Channel<Unit>(Channel.RENDEZVOUS)
			val payload = FetchRequest(token).payload()
			val loader = JsonPostLoader(url, payload).apply {
				onFinishSignal.addOnceLambda {
					done.trySend(Unit)
				}
				start()
			}
			done.receive()
			val json = if (loader.isSuccess()) {
				loader.readJson() as? JsonObject
			} else {
				null
			}
			return json?.let { SingleResult.parse(it) }
		}
		// Every other combination of build and mode uses the web client's blocked list, run on the
		// IO dispatcher.
		return withContext(Dispatchers.IO) {
			CommentoWebClient().blockedCommenters(token)
		}
	}

	/**
	 * Outside BANNED mode, this unblocks through the web client. In BANNED mode, it posts an
	 * UnblockRequest to the unban URL and parses the reply as a ListResult.
	 */
	private suspend fun updateBlockStatus(token: String, commenter: Commenter): CommentsResult? {
		if (listMode != BANNED) {
			val client = CommentoWebClient()
			return withContext(Dispatchers.IO) {
				client.unblockCommenter(token, commenter.userId)
			}
		}
		val url = CommentoUrls.unbanUrl
		val done = Channel<Unit>(Channel.RENDEZVOUS)
		val payload = UnblockRequest(token, commenter.userId).payload()
		val loader = JsonPostLoader(url, payload).apply {
			onFinishSignal.addOnceLambda {
				done.trySend(Unit)
			}
			start()
		}
		done.receive()
		val json = if (loader.isSuccess()) {
			loader.getJson() as? JsonObject
		} else {
			null
		}
		return json?.let { ListResult.parse(it) }
	}

	private fun loadCommenters() {
		// Any exception thrown inside the block ends as an error state, not a crash.
		viewModelScope.launch(Dispatchers.Main + CoroutineExceptionHandler { _, throwable ->
			throwable.printStackTrace()
			loadingSignal.value = CommentersState.error(Strings.get("Error"))
		}) {
			loadingSignal.value = CommentersState.loading()
			val token = CommenterSession.token()
			if (token.isNullOrEmpty()) {
				CommentLog.logComment("BlockedCommentersViewModel", "loadCommenters: no commenter token")
				loadingSignal.value = CommentersState.error(Strings.get("Error"))
				return@launch
			}

			val result = fetchCommenters(token)
			if (result == null || !result.isSuccess()) {
				CommentLog.logComment("BlockedCommentersViewModel", "loadCommenters: error")
				loadingSignal.value = CommentersState.error(Strings.get("Error"))
				return@launch
			}
			// The list is cleared only after a successful fetch, so a failed reload leaves the
			// earlier rows in place.
			commenters.clear()
			// Any result type other than these two yields an empty list.
			val list = when (result) {
				is ListResult -> result.list()
				is SingleResult -> result.list()
				else -> emptyList()
			}
			list.forEach {
				commenters.add(Commenter().apply {
					name = it.name
					userId = it.userId
				})
			}
			loadingSignal.value = CommentersState.loaded(commenters)
		}
	}

	override fun onCleared() {
		loadingSignal.clear2()
	}

	/**
	 * The row is marked selected before the request. Every failure path, including a thrown
	 * exception, clears the flag and sends an "updated" change. The index must be valid for
	 * commenters, or the lookup throws.
	 */
	fun unblockCommenter(index: Int) {
		val commenter = commenters[index]
		commenter.selected = true
		onChanged?.invoke(CommenterStateChange.updated(index, commenter))
		viewModelScope.launch(Dispatchers.Main + CoroutineExceptionHandler { _, throwable ->
			throwable.printStackTrace()
			commenter.selected = false
			onChanged?.invoke(CommenterStateChange.updated(index, commenter))
		}) {
			val token = CommenterSession.token()
			if (token.isNullOrEmpty()) {
				CommentLog.logComment("BlockedCommentersViewModel", "loadCommenters: no commenter token")
				commenter.selected = false
				onChanged?.invoke(CommenterStateChange.updated(index, commenter))
				return@launch
			}

			val result = updateBlockStatus(token, commenter)
			if (result == null || !result.isSuccess()) {
				commenter.selected = false
				onChanged?.invoke(CommenterStateChange.updated(index, commenter))
				return@launch
			}

			// The row's index is looked up again here, because another change may have shifted the
			// list while the call was in flight.
			val currentIndex = commenters.indexOfFirst { it === commenter }
			// If the row is gone by this point, for example because a reload replaced the list,
			// nothing is removed and no event is sent.
			if (currentIndex >= 0) {
				commenters.removeAt(currentIndex)
				onChanged?.invoke(CommenterStateChange.removed(currentIndex, commenter))
			}
		}
	}

	fun applyArguments(arguments: Bundle?) {
		// A null Bundle becomes an empty one, so the mode defaults to blocked.
		args = arguments ?: Bundle()
		// Any mode other than "blocked" gets the shadow-banned title.
		titleSignal.value = when (listMode) {
			"blocked" -> Strings.get("Blocked accounts")
			else -> Strings.get("Shadow-banned accounts")
		}
		loadCommenters()
	}

	/**
	 * This must follow applyArguments, because listMode depends on args.
	 */
	fun reload() {
		loadCommenters()
	}

	companion object {
		const val KEY_MODE = "mode"
		const val BLOCKED = "blocked"
		const val BANNED = "banned"
	}
}
