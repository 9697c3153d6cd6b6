package comments

import android.app.AlertDialog
import android.os.Bundle
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import app.comments2.CommentsViewModel
import i18n.Strings
import screen.ScreenArgs

/**
 * Runs the card's comment list: loads a landscape's comments through the card's CommentsViewModel
 * into the list's [CommentsAdapter], and offers each comment's actions (reply, delete, report,
 * block) on a long tap.
 */
class CommentsFragment : Fragment() {
    private var onStatusChanged: ((LoadState) -> Unit)? = null

    private val viewModel: CommentsViewModel
        get() = ViewModelProvider(requireParentFragment()).get(CommentsViewModel::class.java)

    fun setOnStatusChanged(listener: (LoadState) -> Unit) {
        onStatusChanged = listener
    }

    private var list: Pair<RecyclerView, CommentsAdapter>? = null

    /** Runs [adapter] on [recyclerView] now, or once the card has attached this fragment. */
    fun attach(recyclerView: RecyclerView, adapter: CommentsAdapter) {
        // The card's header binds again on every relayout: the list is run once.
        if (list?.second === adapter) return
        list = recyclerView to adapter
        if (isAdded) bind(recyclerView, adapter)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        list?.let { (recyclerView, adapter) -> bind(recyclerView, adapter) }
    }

    private fun bind(recyclerView: RecyclerView, adapter: CommentsAdapter) {
        this.adapter = adapter
        val viewModel = viewModel
        boundModel = viewModel
        viewModel.comments.addLambda(onComments)
        viewModel.loadState.addLambda(onLoadState)
        viewModel.onMessage = { Toast.makeText(recyclerView.context, it.text, if (it.isLong) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show() }
        viewModel.onShowCommentActionsPopup = { items ->
            val actions = items.filterNotNull()
            AlertDialog.Builder(requireActivity())
                .setItems(actions.map { it.label }.toTypedArray()) { _, which -> onAction(actions[which].id) }
                .show()
        }
        viewModel.onBlock = { position, message -> confirm(message) { viewModel.blockUser(position) } }
        viewModel.onShadowBan = { position, message -> confirm(message) { viewModel.banUser(position) } }
        // A new comment or reply shows once the list is read again from the server.
        viewModel.onReplyAdded = { _, _ -> viewModel.retryLoad() }
        // Commenting needs a commenter: the card asks for a name (the server's own sign-in).
        viewModel.retryAction = { viewModel.onNameRequired?.invoke(CommenterSession.login() ?: "") }
        adapter.onItemClick = { position -> viewModel.clickItem(position) }
        adapter.onItemLongClick = { position ->
            selected = position
            viewModel.showCommentActions(position, adapter.getItem(position).comment)
        }
        adapter.onItemShown = { viewModel.onCommentShown(it) }
        viewModel.initialize(ScreenArgs(requireArguments().keySet().associateWith { requireArguments().getString(it) ?: "" }
            .filterValues { it.isNotEmpty() }))
    }

    private var selected = -1
    private var adapter: CommentsAdapter? = null
    private var boundModel: CommentsViewModel? = null
    private val onComments: (List<app.comments2.CommentNode>?) -> Unit = { list -> adapter?.setComments(list ?: emptyList()) }
    private val onLoadState: (LoadState?) -> Unit = { state -> state?.let { onStatusChanged?.invoke(it) } }

    override fun onDestroy() {
        super.onDestroy()
        // The card's view model outlives a recreated card: this fragment's listeners go with it.
        boundModel?.comments?.removeLambda(onComments)
        boundModel?.loadState?.removeLambda(onLoadState)
    }

    private fun onAction(id: Int) {
        val viewModel = viewModel
        val position = selected
        when (id) {
            0 -> viewModel.clickItem(position)
            1 -> viewModel.comments.value?.let {
                viewModel.deleteComment(flatten(it)[position])
                adapter?.removeAt(position)
            }
            2 -> viewModel.reportComment(position)
            3 -> viewModel.confirmBlock(position)
            4 -> viewModel.confirmShadowBan(position)
        }
    }

    private fun flatten(list: List<app.comments2.CommentNode>): List<app.comments2.CommentNode> =
        list.flatMap { listOf(it) + flatten(it.children) }

    private fun confirm(message: String, action: () -> Unit) {
        AlertDialog.Builder(requireActivity())
            .setMessage(message)
            .setPositiveButton(Strings.get("Yes")) { _, _ -> action() }
            .setNegativeButton(Strings.get("No"), null)
            .show()
    }

    companion object {
        fun newInstance(shortId: String, hex: String?): CommentsFragment = CommentsFragment().also {
            it.arguments = Bundle().apply {
                putString("shortId", shortId)
                hex?.let { h -> putString("hex", h) }
            }
        }
    }
}
