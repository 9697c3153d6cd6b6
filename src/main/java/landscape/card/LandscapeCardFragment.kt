/*
 * Drives a landscape card screen: a RecyclerView whose ConcatAdapter stacks a header, a comments
 * list, a load-more footer and scroll placeholders, plus child fragments for the cover, server
 * info, comment editing and replies. Most state lives in LandscapeCardViewModel,
 * LandscapeInfoUiController, CommentsViewModel and an activity-scoped SignInViewModel; onCreate
 * subscribes to them before any view exists. Header-dependent work waits until onHeaderViewBound
 * stores headerView, and each callback that touches the header checks that field first. Sharing is
 * a small state machine around isSharePending: it waits for the cover to load and then for the
 * manifest before startShare runs. Dialogs, the toolbar, the status bar colour and rewarded video
 * are set up and torn down in step with the view lifecycle.
 */
package landscape.card

import ads.AdResult as RewardResult
import ad.RewardedVideoWithFallbackController
import android.app.AlertDialog
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import app.device.mapToBundle
import app.device.toMap
import app.device.DrawableUtils
import utils.ToastUtils
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import system.AppHolder
import screen.ScreenArgs as ArgumentsMap
import carddata.BindingState
import items.LandscapeItem
import events.DialogEvent
import viewmodel.PropertyItem
import blocklist.Commenter
import events.DialogMenuItem
import events.ActionEvent
import viewmodel.ToastEvent
import cardview.CommentsFooterAdapter
import cardview.CoverFragment
import cardview.FooterViewAdapter
import cardview.HeaderViewAdapter
import cardview.HeaderViewHolder
import landscape.share.LandscapeShareController
import cardview.PlaceholderViewAdapter
import cardview.ServerInfoFragment
import app.cover.LandscapeCardViewModel
import cardviewmodel.LandscapeInfoUiController
import com.google.android.material.button.MaterialButton
import commentlist.CommentsAdapterItem
import comments.CommentEditFragment
import comments.CommentsAdapter
import comments.CommentsFragment
import comment.CommentFragment as ReplyFragment
import app.comments2.CommentsViewModel
import app.comments2.SignInViewModel
import app.services.Services
import app.bridge.BuildFlags
import app.bridge.ErrorReporter
import log.Log2
import config.FeatureFlags
import dialog.BindingDialogBuilder
import dialog.BindingItemsAdapter
import carddata.BindingDialogState
import events.LoadingState
import fragmentkit.FragmentUtils
import i18n.Strings
import inputdialog.TextInputDialogBuilder
import intents.ActivityIntents
import app.debug.ListItem
import app.debug.OverflowMenuAdapter
import landscapes.LandscapeExporter
import app.debug.SurpriseDialogFactory
import dialogs.MenuDialogs
import views.BackClickListener
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.createEventListener
import rs.lib.mp.pixi.FloatPoint
import app.display.ScreenMetrics
import screen.ScreenShot
import thumbnail.ThumbnailView
import ui.BaseFragment
import unlock.UnlockScreens
import viewkit.doAfterLayout
import viewkit.layoutInflater
import views.setShown
import views.setVisible
import yo.host.ui.landscape.card.LandscapeCardDialogActivity
import yo.lib.android.view.BottomPaddingDecoration
import yo.lib.android.view.ProgressView
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.view.PropertyView
import yo.lib.view.YoSwitch
import yo.app.R

class LandscapeCardFragment : BaseFragment() {
    companion object {
        private const val COMMENTS_FRAGMENT_TAG = "CommentsFragment"
        private const val REPLY_FRAGMENT_TAG = "ReplyFragment"
        private const val COMMENT_EDIT_FRAGMENT_TAG = "CommentEditFragment"
        /**
         * Used only as the portrait status bar colour through portraitStatusBarColor; the toolbar
         * itself is painted from R.color.toolbar_portrait.
         */
        private const val TOOLBAR_BACKGROUND = Color.BLACK
        private const val LOG_ID = "LandscapeOrganizer::LandscapeCardFragment"
    }

    private lateinit var viewModel: LandscapeCardViewModel
    private lateinit var coverViewModel: LandscapeInfoUiController
    private lateinit var commentsViewModel: CommentsViewModel
    private lateinit var signInViewModel: SignInViewModel
    /**
     * Created in doCreateView and released in onDestroyView, so it is only valid while the view
     * exists.
     */
    private lateinit var myLandscapeCoverShareController: LandscapeShareController
    private lateinit var bindingProperty: PropertyView
    private lateinit var toolbar: Toolbar
    private lateinit var rootView: ViewGroup

    /**
     * Non-null only while a rewarded video is running; it is cleared on finish and in
     * onDestroyView, and forwarded pause and resume calls while it is set.
     */
    private var rewardedVideoController: RewardedVideoWithFallbackController? = null
    /**
     * Last known configuration orientation, seeded in onCreate; onConfigurationChanged compares
     * against it to detect a real rotation.
     */
    private var orientation: Int = -1
    private var alertDialog: AlertDialog? = null
    private val portraitStatusBarColor: Int = TOOLBAR_BACKGROUND
    /**
     * Lazily computed once per fragment as one and a half times what ScreenMetrics.dpToPx returns
     * for the context, then truncated. It sizes the square fallback thumbnail and the
     * landscape-mode unlock button.
     */
    private val cardWidth: Int by lazy {
        (ScreenMetrics.dpToPx(requireContext()) * 1.5f).toInt()
    }

    init {
        uiStageTag = LOG_ID
    }

    /**
     * True while a share request waits for the cover or the manifest; onShareClick ignores taps
     * while it is set, and startShare clears it.
     */
    private var isSharePending: Boolean = false
    private var thumbnailView: ThumbnailView? = null
    private var bindingDialog: androidx.appcompat.app.AlertDialog? = null
    /**
     * Status bar colour saved by setupToolbar before it is overridden, restored when the fragment
     * is hidden; zero until a portrait header has been set up.
     */
    private var statusBarColor: Int = 0

    /**
     * The bound header row view, set in onHeaderViewBound and cleared on view destruction or
     * rotation; every getter and callback below that reaches into the header depends on it.
     */
    private var headerView: View? = null

    /**
     * Looked up on every access, so it returns null until a header is bound; on API levels above
     * 19 it also forces the bold default typeface each time it is read.
     */
    private val titleView: TextView?
        get() {
            val view = headerView?.findViewById<TextView>(R.id.title) ?: return null
            if (Build.VERSION.SDK_INT > 19) {
                view.setTypeface(Typeface.DEFAULT_BOLD)
            }
            return view
        }
    /**
     * These checkNotNull getters throw IllegalStateException if called before onHeaderViewBound or
     * after headerView is cleared, so callers must run only while a header is bound.
     */
    private val commentEditSection: View
        get() = checkNotNull(headerView?.findViewById<View>(R.id.comment_edit_section))
    private val loginButton: Button
        get() = checkNotNull(headerView?.findViewById<Button>(R.id.login_button))
    private val logoutButton: Button
        get() = checkNotNull(headerView?.findViewById<Button>(R.id.logout_button))
    private val coverBadge: View?
        get() = headerView?.findViewById(R.id.cover_badge)
    private val thumbnailContainer: View
        get() = checkNotNull(headerView?.findViewById<View>(R.id.thumbnail_container))
    private val thumbnailImage: ImageView?
        get() = thumbnailContainer.findViewById(R.id.thumbnail_image)
    /**
     * Views are re-queried on each access, never cached, so they always reflect the current
     * rootView.
     */
    private val progressView: ProgressView
        get() = rootView.findViewById(R.id.progress_view)
    private val recyclerView: RecyclerView
        get() = rootView.findViewById(R.id.recycler_view)
    /**
     * The adapter indexes below follow the order adapters are added in doCreateView: header 0,
     * comments 1, footer 2, placeholder 3; changing that order breaks these casts.
     */
    private val concatAdapter: ConcatAdapter
        get() = checkNotNull(recyclerView.adapter) as ConcatAdapter
    private val commentsAdapter: CommentsAdapter
        get() = concatAdapter.adapters[1] as CommentsAdapter
    private val headerAdapter: HeaderViewAdapter
        get() = concatAdapter.adapters[0] as HeaderViewAdapter
    private val footerAdapter: FooterViewAdapter
        get() = concatAdapter.adapters[2] as FooterViewAdapter
    private val placeholderAdapter: PlaceholderViewAdapter
        get() = concatAdapter.adapters[3] as PlaceholderViewAdapter
    /**
     * Child fragments are looked up by tag; the casts throw if a fragment has not been added yet,
     * which for most of them happens in onViewCreated on first creation only.
     */
    private val commentEditFragment: CommentEditFragment
        get() = childFragmentManager.findFragmentByTag(COMMENT_EDIT_FRAGMENT_TAG) as CommentEditFragment
    private val commentsFragment: CommentsFragment
        get() = childFragmentManager.findFragmentByTag(COMMENTS_FRAGMENT_TAG) as CommentsFragment
    private val replyFragment: ReplyFragment
        get() = childFragmentManager.findFragmentByTag(REPLY_FRAGMENT_TAG) as ReplyFragment
    private val serverInfoFragment: ServerInfoFragment
        get() = childFragmentManager.findFragmentByTag("ServerInfoFragment") as ServerInfoFragment
    /**
     * Throws if the card state or its info is missing; used only on the content-url and local
     * share path.
     */
    private val landscapeInfo: LandscapeInfo
        get() = checkNotNull(viewModel.cardState.value?.info)
    /**
     * Optional comment identifier passed on to CommentsFragment so it can target a specific
     * comment.
     */
    private val commentHex: String?
        get() = arguments?.getString("commentHex")

    /**
     * Shows exactly one of the login and logout buttons: logout when a commenter is present, login
     * when it is null.
     */
    private val onSignedInChange: (Commenter?) -> Unit = { user ->
        val isSignedIn = user != null
        logoutButton.setVisible(isSignedIn)
        loginButton.setVisible(!isSignedIn)
    }

    /**
     * Once any comments value arrives the scroll placeholders are no longer needed, so their count
     * drops to zero.
     */
    private val onCommentsChange: (List<*>?) -> Unit = { _ ->
        placeholderAdapter.setItemCount(0)
    }

    /**
     * Drives the shared progress view from the comment-sending flag; a null value throws rather
     * than leaving the progress state ambiguous.
     */
    private val onProgressChange: (Boolean?) -> Unit = { working ->
        checkNotNull(working)
        if (working) {
            showProgress()
        } else {
            hideProgress()
        }
    }

    /**
     * Both cover listeners feed the share state machine; they are attached in setupCoverFragment
     * and cleared in doDestroy.
     */
    private val onCoverLoadingChange: EventListener<Boolean?> = createEventListener { isLoading ->
        checkNotNull(isLoading)
        onCoverLoading(isLoading)
    }

    private val onCoverLoadedChange: EventListener<Boolean?> = createEventListener { isLoaded ->
        checkNotNull(isLoaded)
        onCoverLoadingFinished(isLoaded)
    }

    private val onBindingStateChange = object : EventListener<BindingState> {
        override fun onEvent(value: BindingState?) {
            updatePropertyView(checkNotNull(value))
        }
    }

    /**
     * Cover updates need a bound header: portrait hands the item to the cover controller,
     * landscape redraws the thumbnail fallback. Switch rows are re-rendered either way, and
     * renderSwitchItems itself returns early without a header.
     */
    private val onCardStateChange: (LandscapeItem?) -> Unit = { item ->
        checkNotNull(item)
        if (headerView != null) {
            if (isPortrait()) {
                coverViewModel.onItemUpdated(item)
            } else {
                showCoverFallback()
            }
        }
        renderSwitchItems(item)
    }

    private val onBindingDialogChange = object : EventListener<BindingDialogState> {
        override fun onEvent(value: BindingDialogState?) {
            showPlacementDialog(checkNotNull(value))
        }
    }

    /**
     * Tablet and wide layouts always count as portrait regardless of rotation; otherwise the
     * application context's current orientation decides.
     */
    private fun isPortrait(): Boolean = FeatureFlags.isTablet() || FeatureFlags.isWide() ||
        AppHolder.get().context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT

    override fun doCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val layout = R.layout.landscape_card
        // Anything other than portrait or landscape, for example the undefined value, is reported
        // in debug builds only; the layout inflates the same either way.
        Log2.d(LOG_ID, "doCreateView: isPortrait=${isPortrait()}")
        val orientation = resources.configuration.orientation
        val isExpectedOrientation = orientation == Configuration.ORIENTATION_PORTRAIT || orientation == Configuration.ORIENTATION_LANDSCAPE
        if (BuildFlags.isDebug && !isExpectedOrientation) {
            ErrorReporter.report(IllegalStateException("Unexpected orientation value $orientation"))
        }
        rootView = inflater.inflate(layout, container, false) as ViewGroup
        val activity = requireActivity() as AppCompatActivity

        val replyFragment = ReplyFragment()
        val replyContainer = rootView.findViewById<ViewGroup>(R.id.reply_container)
        // commitNow attaches the reply fragment synchronously, so setupView on the next line runs
        // against an added fragment.
        childFragmentManager.beginTransaction().add(replyFragment, REPLY_FRAGMENT_TAG).commitNow()
        replyFragment.setupView(replyContainer)

        myLandscapeCoverShareController = LandscapeShareController(activity)

        recyclerView.layoutManager = LinearLayoutManager(activity)
        recyclerView.addItemDecoration(BottomPaddingDecoration(activity))
        // The touch listener lets an ACTION_UP anywhere in the list close an open reply panel and
        // consume the event.
        recyclerView.setOnTouchListener { _, event -> this.handleTouchForReply(event) }

        // SHARED_STABLE_IDS requires every added adapter to report stable ids, which is why the
        // header, footer and placeholder adapters call setHasStableIds(true); isolated view types
        // keep each adapter's view type numbers from clashing.
        val config = ConcatAdapter.Config.Builder()
            .setStableIdMode(ConcatAdapter.Config.StableIdMode.SHARED_STABLE_IDS)
            .setIsolateViewTypes(true)
            .build()
        val concat = ConcatAdapter(config)
        concat.addAdapter(createHeaderAdapter())
        concat.addAdapter(CommentsAdapter())
        concat.addAdapter(FooterViewAdapter().also {
            it.setHasStableIds(true)
            it.setListener(object : CommentsFooterAdapter.Listener {
                override fun onFooterClick() {
                    // A footer tap pages in more comments through the comments view model.
                    commentsViewModel.loadMoreComments()
                }
            })
        })
        val placeholder = PlaceholderViewAdapter().also {
            it.setHasStableIds(true)
        }
        concat.addAdapter(placeholder)

        recyclerView.adapter = concat
        // Fills the list with enough placeholder rows to cover the screen so there is room to
        // scroll the comment section to the top before comments load. Example: a 1920 px tall
        // display with a 200 px placeholder height gives 1920 / 200 + 1 = 10 rows.
        if (shouldScrollToComments()) {
            val height = resources.getDimensionPixelSize(R.dimen.placeholder_height)
            placeholder.setItemCount(resources.displayMetrics.heightPixels / height + 1)
        }
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // View model hooks are wired before onViewCreated so callbacks fired during argument
        // processing already reach this fragment.
        viewModel.cardState.addLambda(onCardStateChange)
        viewModel.onVideoSectionUpdated = { updateUnlockSection(it) }
        viewModel.onOpenButtonUpdated = { updateOpenButton(it) }
        viewModel.onUnlockButtonUpdated = { updateEditButton(it) }
        viewModel.onManifestLoaded = { onManifestLoaded(it) }
        viewModel.onViewCreated(ArgumentsMap(requireArguments().toMap()))

        // Without a card state no child fragments are created, so the tag lookups later in this
        // class would fail.
        val item = viewModel.cardState.value ?: return
        // Child fragments are added only on first creation; after recreation the fragment manager
        // restores them under the same tags, so adding again would duplicate them.
        if (savedInstanceState == null) {
            childFragmentManager.beginTransaction()
                .add(ServerInfoFragment.newInstance(item), "ServerInfoFragment")
                .commit()
            CommentsFragment.newInstance(item.shortId, commentHex).also {
                childFragmentManager.beginTransaction().add(it, COMMENTS_FRAGMENT_TAG).commit()
                it.setOnStatusChanged { status ->
                    if (recyclerView.isComputingLayout) {
                        Log2.w(LOG_ID, "onCommentLoadingStatusChange: isComputingLayout=${recyclerView.isComputingLayout}")
                        recyclerView.post { footerAdapter.setLoadingStatus(status) }
                    } else {
                        footerAdapter.setLoadingStatus(status)
                    }
                }
            }
            childFragmentManager.beginTransaction()
                .add(CommentEditFragment(), COMMENT_EDIT_FRAGMENT_TAG)
                .commit()
        }
    }

    override fun onBackPressed(): Boolean {
        // While the sky dialog is showing, back is consumed so it does not close the card.
        if (viewModel.skyDialogState.value.isVisible) return true
        return super.onBackPressed()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Tablets get no options menu entries from this fragment.
        if (FeatureFlags.isTablet()) return
        menu.clear()

        // Non-null assertion: the menu state must exist before the menu is built, or this throws.
        val menuState = viewModel.menuState.value!!
        val requireActivity = requireActivity()

        val iconColor = -1
        // Enabled items are added first and pinned to the toolbar with the iconColor tint;
        // disabled items follow in the overflow with the disabled colour. All use the same order
        // value, so they keep insertion order.
        for (item in menuState.items.filter { it.enabled }) {
            val menuItem = menu.add(Menu.NONE, item.id, 1, item.label)
            menuItem.icon = DrawableUtils.getTintedDrawable(requireActivity, MenuDialogs.getIconId(item.id), iconColor)
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        }
        for (item in menuState.items.filter { !it.enabled }) {
            val menuItem = menu.add(Menu.NONE, item.id, 1, item.label)
            menuItem.icon = DrawableUtils.getTintedDrawable(
                requireActivity,
                MenuDialogs.getIconId(item.id),
                ContextCompat.getColor(requireContext(), R.color.menu_disabled),
            )
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        }

        ScreenShot.install(menu)
        // Re-tints the toolbar children because new action views have been created by the menu.
        tintToolbarChildren()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Two ids open local UI here; the listed ids below are forwarded to the view model,
            // and any other id falls through to the superclass.
            2 -> {
                showSurpriseMenu()
                return true
            }
            16 -> {
                onShareClick()
                return true
            }
        }

        when (item.itemId) {
            1,
            4096,
            65536,
            1048576,
            16777216,
            268435456 -> {
                viewModel.onActionClick(item.itemId)
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroyView() {
        // Teardown order matters: dialogs, share controller and thumbnail are released before
        // headerView is cleared, since later steps no longer have a header to work with.
        alertDialog?.let {
            it.dismiss()
            alertDialog = null
        }
        myLandscapeCoverShareController.release()
        thumbnailView?.let {
            it.dispose()
            thumbnailView = null
        }
        // Sign-in builds sign the user out whenever the card view is destroyed.
        if (BuildFlags.isSignInEnabled) {
            signInViewModel.signOut()
        }
        // The sending and comments lambdas are only registered in onHeaderViewBound, so they are
        // removed only if a header was bound.
        if (headerView != null) {
            commentsViewModel.isSending.removeLambda(onProgressChange)
            commentsViewModel.comments.removeLambda(onCommentsChange)
        }
        rewardedVideoController?.dispose()
        rewardedVideoController = null
        viewModel.cardState.removeLambda(onCardStateChange)
        // Pairs with viewModel.onResume in onStart.
        viewModel.onStop()
        headerView = null
        super.onDestroyView()
    }

    override fun doDestroy() {
        // Cover listeners and the current-user lambda live for the whole fragment, so they are
        // cleared here rather than in onDestroyView; the isInitialized check covers the case where
        // onCreate did not get as far as assigning the view model.
        coverViewModel.isLoading.clear2()
        coverViewModel.isLoaded.clear2()
        if (::commentsViewModel.isInitialized) {
            commentsViewModel.currentUser.removeLambda(onSignedInChange)
        }
        super.doDestroy()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        val requireActivity = requireActivity()
        val isPortrait = isPortrait()
        if (hidden) {
            // On hide, the saved status bar colour is restored (API 21+) and the orientation lock
            // is released by setting -1, the unspecified orientation.
            if (Build.VERSION.SDK_INT >= 21) requireActivity.window.statusBarColor = statusBarColor
            requireActivity.requestedOrientation = -1
        } else if (isPortrait && Build.VERSION.SDK_INT >= 21) {
            requireActivity.window.statusBarColor = portraitStatusBarColor
        }
    }

    override fun onPause() {
        super.onPause()
        rewardedVideoController?.onPause()
    }

    override fun onResume() {
        super.onResume()
        rewardedVideoController?.onResume()
    }

    /**
     * Starting the view model on onStart pairs with viewModel.onStop in onDestroyView.
     */
    override fun onStart() {
        super.onStart()
        viewModel.onResume()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val orientationChanged = orientation != newConfig.orientation
        Log2.d(LOG_ID, "onConfigurationChanged: isPortrait=${isPortrait()}, orientationChanged=$orientationChanged")
        val isDialog = requireActivity() is LandscapeCardDialogActivity
        // A real rotation outside the dialog host drops headerView, so header-dependent callbacks
        // skip until onHeaderViewBound sets it again; the dialog host keeps its header.
        if (orientationChanged && !isDialog) {
            headerView = null
        }
        orientation = newConfig.orientation
        // The header adapter is refreshed on every configuration change, rotated or not.
        headerAdapter.refresh()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The sign-in flow gets the first chance at every result and stops handling when it claims
        // it.
        if (signInViewModel.onActivityResult(requestCode, resultCode, data)) return
        // Results other than -1, Activity.RESULT_OK, are dropped here and never reach the
        // superclass.
        if (resultCode != -1) {
            return
        }
        // An OK result without data throws here.
        checkNotNull(data)
        val result = ActivityIntents.fromIntent(data)
        // Only request code 4 is routed to the sky eraser handler; the result is parsed for every
        // OK result regardless of the code.
        if (requestCode == 4) {
            viewModel.onSkyEraserResult(result)
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        orientation = resources.configuration.orientation
        // The card, comments and cover view models are scoped to this fragment, while
        // SignInViewModel is scoped to the activity and may be shared with other fragments there.
        viewModel = ViewModelProvider(this).get(LandscapeCardViewModel::class.java)
        // Dialog state holders can emit hidden states too, so dialogs are shown only when the
        // state says visible.
        viewModel.deleteDialogState.addLambda { state ->
            if (checkNotNull(state).isVisible) showConfirmDialog(state)
        }
        viewModel.onProgressViewVisibilityChanged = { working ->
            if (working) {
                showProgress()
            } else {
                hideProgress()
            }
        }
        // The view model's finish request becomes an activity result; a null landscape id leaves
        // the intent data unset.
        viewModel.onFinish = { data ->
            val uri = data.landscapeId
            finishWithCode(data.code, mapToBundle(data.args.toMap()), if (uri != null) Uri.parse(uri) else null)
        }
        viewModel.onShowToast = {
            Toast.makeText(requireActivity(), it.text, ToastUtils.getDuration(it.isLong)).show()
        }
        viewModel.skyDialogState.addLambda { state ->
            if (checkNotNull(state).isVisible) showChoiceDialog(state)
        }
        viewModel.bindingProps.onStateChange.addListener(onBindingStateChange)
        viewModel.bindingProps.onDialogChange.addListener(onBindingDialogChange)
        viewModel.unlockAction = { showUnlockScreen() }
        val activity = requireActivity()
        commentsViewModel = ViewModelProvider(this).get(CommentsViewModel::class.java)
        coverViewModel = ViewModelProvider(this).get(LandscapeInfoUiController::class.java)
        // The title may arrive before any header is bound, so each step is null-safe; empty or
        // null titles hide the view.
        coverViewModel.title.addLambda { title: String? ->
            titleView?.setVisible(!(title == null || title.length == 0))
            titleView?.text = title
            titleView?.setOnClickListener { coverViewModel.onTitleClick() }
        }
        coverViewModel.isBadgeVisible.addLambda { visible: Boolean? ->
            checkNotNull(visible)
            coverBadge?.visibility = if (visible) View.VISIBLE else View.GONE
        }
        signInViewModel = ViewModelProvider(activity).get(SignInViewModel::class.java)
        // The sign-in service and a launcher that starts activities from this fragment are
        // injected into the shared sign-in model, so its results come back through
        // onActivityResult here.
        signInViewModel.signInClient = Services.signInClientAccess.getSignInService(activity)
        signInViewModel.launcher = { intent, requestCode -> startActivityForResult(intent, requestCode) }
        setOptionsMenuEnabled(true)
        viewModel.onEditLandscape = { startActivityRequest(it) }
    }

    private fun hideProgress() {
        progressView.setVisible(false)
    }

    private fun setupToolbar() {
        // Needs a bound header because the toolbar lives inside the header row.
        val view = headerView ?: return
        val activity = requireActivity() as AppCompatActivity
        toolbar = view.findViewById(R.id.toolbar)
        activity.setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener(BackClickListener(activity))
        val portrait = isPortrait()
        if (portrait) {
            val portraitColor = ContextCompat.getColor(activity, R.color.toolbar_portrait)
            toolbar.setBackgroundColor(portraitColor)
            tintToolbarChildren()
        }
        // The current status bar colour is saved before it is replaced so onHiddenChanged can
        // restore it.
        if (portrait && Build.VERSION.SDK_INT >= 21) {
            statusBarColor = activity.window.statusBarColor
            activity.window.statusBarColor = portraitStatusBarColor
        }
        activity.supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    private fun tintToolbarChildren() {
        val activity = requireActivity()
        // Paints each toolbar child; called again after menu creation because new action views
        // appear then.
        val childCount = toolbar.childCount
        for (i in 0 until childCount) {
            toolbar.getChildAt(i).setBackgroundColor(ContextCompat.getColor(activity, R.color.toolbar_children))
        }
    }

    private fun showProgress() {
        val message = Strings.get("Please wait...")
        progressView.setText(message)
        progressView.setCancelable(false)
        progressView.setVisible(true)
    }

    private fun startShare() {
        Log2.d(LOG_ID, "startShare")
        // Clears the pending flag first so a later tap can start a new share, then wires callbacks
        // on every call so they always capture this fragment instance. Request code 11 matches the
        // exporter path in onShareClick.
        isSharePending = false
        myLandscapeCoverShareController.onError = { message -> showToast(message) }
        myLandscapeCoverShareController.onLoadingChanged = { visible -> progressView.setVisible(visible) }
        myLandscapeCoverShareController.onShareIntentReady = { intent -> startActivityForResult(intent, 11) }
        val item = viewModel.cardState.value ?: return
        myLandscapeCoverShareController.shareLandscape(item)
    }

    private fun startRewardedVideo() {
        val activity = requireActivity()
        // With rewarded video disabled, the view model is told the video finished with
        // RewardResult(1), without showing anything.
        if (BuildFlags.isRewardedVideoDisabled) {
            viewModel.onRewardedVideoFinish(RewardResult(1))
            return
        }
        val controller = RewardedVideoWithFallbackController(activity)
        // On finish the controller reports the result, disposes itself and clears the field, so
        // only one controller is alive at a time.
        controller.onFinish.add(object : EventListener<RewardedVideoWithFallbackController.FinishEvent> {
            override fun onEvent(value: RewardedVideoWithFallbackController.FinishEvent?) {
                val event = value as RewardedVideoWithFallbackController.FinishEvent
                viewModel.onRewardedVideoFinish(event.result)
                controller.dispose()
                rewardedVideoController = null
            }
        })
        controller.start()
        rewardedVideoController = controller
    }

    private fun finishWithCode(code: Int, args: Bundle, uri: Uri?) {
        Log2.d(LOG_ID, "finishWithCode: code=$code")
        val activity = requireActivity()
        val intent = Intent()
        // The original arguments are copied in first and the caller's args second, so keys present
        // in both take the caller's values.
        intent.putExtras(requireArguments())
        intent.putExtras(args)
        uri?.let { intent.data = it }
        activity.setResult(code, intent)
        activity.finish()
    }

    private fun showToast(text: String? = null) {
        // A null text shows the generic Error string; the share flow relies on this when a load
        // fails.
        val effectiveText = text ?: Strings.get("Error")
        Toast.makeText(activity, effectiveText, Toast.LENGTH_SHORT).show()
    }

    private fun showConfirmDialog(state: DialogEvent) {
        val builder = AlertDialog.Builder(activity)
        builder.setMessage(state.message)
        builder.setPositiveButton(Strings.get("Yes")) { _, _ -> viewModel.onDeleteConfirmed() }
        // The negative button only closes the dialog.
        builder.setNegativeButton(Strings.get("No")) { _, _ -> }
        builder.create().show()
    }

    private fun showChoiceDialog(state: DialogEvent) {
        // Throws if a visible choice state carries no actions; the id of the chosen entry goes
        // back to the view model.
        val items = checkNotNull(state.actions).map { DialogMenuItem(it.id, it.label) }.toTypedArray()
        val activity = requireActivity()
        MenuDialogs.create(activity, items) { id: Int ->
            viewModel.onMenuAction(id)
        }.show()
    }

    private fun startActivityRequest(e: ActionEvent) {
        // Missing args, or args that mapToBundle cannot convert, cancel the launch silently.
        val argsMap = e.args?.toMap() ?: return
        val args = mapToBundle(argsMap) ?: return
        val context = requireContext()
        val uri = Uri.parse(e.uri)
        startActivityForResult(ActivityIntents.createIntent(context, uri, args), e.requestCode)
    }

    /**
     * Scrolls so the comment's bottom sits a fixed margin above the list's bottom edge. Example:
     * list height 1000, item height 200, margin 50 gives offset 750. If the item is not laid out,
     * or the item is taller than the space, the offset is zero or negative and nothing scrolls.
     */
    private fun scrollItemToTheBottom(position: Int) {
        val item = commentsAdapter.getItem(position) as CommentsAdapterItem
        Log2.d(LOG_ID, "scrollItemToTheBottom: scroll to item ${item.id}")
        val viewHolder = item.viewHolder
        val offset = if (viewHolder != null) {
            recyclerView.height - viewHolder.itemView.height - resources.getDimensionPixelSize(R.dimen.comment_bottom_offset)
        } else {
            0
        }
        if (offset > 0) {
            (recyclerView.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(position + 1, offset)
        }
    }

    private fun scrollToItem(position: Int, onScrolled: () -> Unit) {
        val item = commentsAdapter.getItem(position) as CommentsAdapterItem
        // An item without a view holder is off screen: first scroll it to the top, wait for
        // layout, then wait again so the bottom alignment can measure the now-bound view before
        // the callback runs.
        if (item.viewHolder == null) {
            recyclerView.doAfterLayout {
                (recyclerView.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(position + 1, 0)
                recyclerView.doAfterLayout {
                    scrollItemToTheBottom(position)
                    onScrolled()
                }
            }
            return
        }
        scrollItemToTheBottom(position)
        onScrolled()
    }

    private fun showSurpriseMenu() {
        val items = ArrayList<ListItem>()
        val item = viewModel.cardState.value ?: return
        // Without a card state or a surprise menu in the manifest, nothing is shown.
        val children = item.info?.manifest?.surpriseMenuUi?.children ?: return
        // ListItem ids are list indexes, so the picked index maps back to children[index].id.
        children.forEachIndexed { index, child ->
            val listItem = ListItem(index, -1, Strings.get(child.label))
            listItem.emoji = child.emoji
            items.add(listItem)
        }
        val activity = requireActivity()
        SurpriseDialogFactory.showSurpriseDialog(activity, OverflowMenuAdapter(activity, items)) { index: Int ->
            viewModel.onSurpriseSelected(children[index].id)
        }
    }

    private fun showUnlockScreen() {
        Log2.d(LOG_ID, "showUnlockScreen")
        // Tablets get a dialog; other devices open the unlock screen as a full screen.
        if (FeatureFlags.isTablet()) {
            UnlockScreens.showDialog(requireActivity())
        } else {
            UnlockScreens.open(requireActivity(), 1, -1)
        }
    }

    private fun showPlacementDialog(state: BindingDialogState) {
        // The dialog follows the state: an open dialog with a closed state is dismissed; an open
        // dialog with an open state only moves the selection; a closed state with no dialog does
        // nothing; otherwise a new dialog is built.
        val dialog = bindingDialog
        if (dialog != null && !state.isOpen) {
            dialog.dismiss()
            bindingDialog = null
            return
        }
        if (dialog != null && state.isOpen) {
            (dialog.listView.adapter as BindingItemsAdapter).setSelectedIndex(state.selectedIndex)
            return
        }
        if (!state.isOpen) {
            return
        }
        val builder = BindingDialogBuilder()
        builder.title = Strings.get("Where to show the landscape?")
        builder.checkedIndex = state.defaultIndex
        builder.selectedIndex = state.selectedIndex
        val items = checkNotNull(state.items)
        val labels: List<CharSequence> = items.map { it.label }
        builder.items = labels.toTypedArray()
        builder.onOk.add(createEventListener<Any?> {
            viewModel.bindingProps.onDialogOk()
        })
        // Dismissal clears the field before notifying the view model, so a state change fired from
        // onDialogDismiss is treated as if no dialog is open.
        builder.onDismiss.add(createEventListener<Any?> {
            bindingDialog = null
            viewModel.bindingProps.onDialogDismiss()
        })
        builder.onSelect.add(createEventListener<Int?> { index ->
            val controller = viewModel.bindingProps
            controller.onItemSelected(checkNotNull(index))
        })
        val activity = requireActivity()
        val newDialog = builder.create(activity)
        newDialog.show()
        bindingDialog = newDialog
    }

    private fun updatePropertyView(e: BindingState) {
        // bindingProperty is first assigned in onHeaderViewBound, so this must run after a header
        // is bound.
        bindingProperty.setVisible(e.isVisible)
        bindingProperty.setSummary(e.summary)
    }

    private fun resizeForLandscape(view: View) {
        // In landscape the view is widened to 60% of the space left beside the card. Example:
        // decor width 2000 and cardWidth 600 give (2000 - 600) * 0.6 = 840 px.
        if (!isPortrait()) {
            val width = requireActivity().window.decorView.width - cardWidth
            val layoutParams = view.layoutParams
            layoutParams.width = (width * 0.6f).toInt()
            view.layoutParams = layoutParams
        }
    }

    private fun createHeaderAdapter(): HeaderViewAdapter {
        val listener = object : HeaderViewHolder.Listener {
            // Each header bind is routed to onHeaderViewBound, the single place where header views
            // are wired up.
            override fun onViewBound(view: View) {
                onHeaderViewBound(view)
            }
        }
        return HeaderViewAdapter(listener).also { it.setHasStableIds(true) }
    }

    private fun handleTouchForReply(event: MotionEvent): Boolean {
        // Only finger lifts close the reply panel; other touch events and taps while it is closed
        // fall through to the list.
        if (event.action == MotionEvent.ACTION_UP && replyFragment.isOpen) {
            replyFragment.hide()
            return true
        }
        return false
    }

    private fun shouldScrollToComments(): Boolean {
        // getBoolean reads a missing key as false; only a fragment with no arguments makes
        // checkNotNull throw.
        return checkNotNull(arguments?.getBoolean("scrollToComments"))
    }

    private fun setupBindingProperty() {
        val padding = resources.getDimensionPixelSize(R.dimen.property_padding)
        bindingProperty.setTopBottomPadding(padding)
        bindingProperty.setTitle(Strings.get("Where to show the landscape?"))
        bindingProperty.setOnClickListener { viewModel.bindingProps.onPropertyClick() }
    }

    private fun setupCommentsFragments() {
        // The comment edit section is shown or hidden in step with the reply fragment's visibility
        // reports.
        val visibility = { visible: Boolean ->
            commentEditSection.setShown(visible)
        }
        replyFragment.visibilityListener = visibility
        // Attaches the comments fragment to this list and its comments adapter so it can drive the
        // adapter.
        commentsFragment.attach(recyclerView, commentsAdapter)
    }

    private fun setupCommentsIfEnabled() {
        val item = viewModel.cardState.value ?: return
        // Comment fragments are wired only when the card enables comments.
        if (item.isCommentsEnabled) {
            setupCommentsFragments()
        }
    }

    private fun setupCover(view: View) {
        // Runs on every header bind, so the old loading listener and thumbnail are dropped before
        // a new cover is built; setupCoverFragment adds the listeners back.
        coverViewModel.isLoading.remove(onCoverLoadingChange)
        thumbnailView?.dispose()
        if (isPortrait()) {
            setupCoverFragment(view as ViewGroup)
        } else {
            showCoverFallback()
        }
    }

    private fun setupCoverFragment(group: ViewGroup) {
        // Any earlier CoverFragment is removed by tag so rebinding never leaves two cover
        // fragments alive.
        FragmentUtils.removeByTag(childFragmentManager, "CoverFragment")
        val item = viewModel.cardState.value ?: return
        val coverFragment = CoverFragment.newInstance(item)
        childFragmentManager.beginTransaction().add(coverFragment, "CoverFragment").commit()
        val coverView = group.layoutInflater().inflate(R.layout.cover_view, group, false)
        group.findViewById<ViewGroup>(R.id.cover_container).addView(coverView)
        // Tapping the header or the fallback thumbnail requests an unlock.
        group.setOnClickListener { viewModel.requestUnlock() }
        coverFragment.bindView(coverView)
        coverViewModel.isLoading.addListener(onCoverLoadingChange)
        coverViewModel.isLoaded.addListener(onCoverLoadedChange)
    }

    private fun setupServerInfo(view: View) {
        // Server info is shown only for remote or native landscapes.
        if (!viewModel.isRemoteOrNative) {
            return
        }
        val inflater = view.layoutInflater()
        val layout = R.layout.server_info
        val serverInfoView = inflater.inflate(layout, getView() as ViewGroup, false) as ViewGroup
        view.findViewById<ViewGroup>(R.id.server_info_container).addView(serverInfoView)
        // Relies on the ServerInfoFragment added in onViewCreated.
        serverInfoFragment.bindView(serverInfoView)
    }

    private fun showCoverFallback() {
        val imageView = thumbnailImage ?: return
        val item = viewModel.cardState.value ?: return
        thumbnailView?.dispose()
        // The title is capped to the card width minus padding on both sides. Example: cardWidth
        // 600 and padding 16 give 568 px.
        titleView?.setMaxWidth(cardWidth - resources.getDimensionPixelSize(R.dimen.property_padding) * 2)
        val layoutParams = imageView.layoutParams
        layoutParams.width = cardWidth
        layoutParams.height = cardWidth
        imageView.layoutParams = layoutParams
        // The bitmap reaches the image view only when the thumbnail reports ready; the previous
        // ThumbnailView was disposed above.
        val onThumbnailReady = createEventListener<Bitmap?> { bitmap -> imageView.setImageBitmap(bitmap) }
        val thumbnail = ThumbnailView(requireContext())
        thumbnail.setSize(FloatPoint(cardWidth.toFloat(), cardWidth.toFloat()))
        thumbnail.onReady.add(onThumbnailReady)
        thumbnail.load(item)
        thumbnailView = thumbnail
        thumbnailContainer.setOnClickListener { viewModel.requestUnlock() }
    }

    private fun requestManifest() {
        // Sets the pending flag so onManifestLoaded resumes the share when loadLandscapeInfo
        // completes.
        isSharePending = true
        viewModel.loadLandscapeInfo()
    }

    private fun onCoverLoading(isLoading: Boolean) {
        Log2.d(LOG_ID, "onCoverLoading: loading=$isLoading isSharePending=$isSharePending")
        // While a share waits, cover loading progress is mirrored into the progress view.
        if (isSharePending) {
            progressView.setVisible(isLoading)
            return
        }
        isSharePending = false
    }

    private fun onCoverLoadingFinished(isLoaded: Boolean) {
        Log2.d(LOG_ID, "onCoverLoadingFinished: loaded=$isLoaded isSharePending=$isSharePending")
        val item = viewModel.cardState.value ?: return
        // A pending share continues after the cover loads: without a manifest it asks for one and
        // returns with the flag still set; with one it shares; a failed load shows the generic
        // error toast.
        if (isSharePending) {
            if (isLoaded) {
                val info = checkNotNull(item.info)
                if (!info.hasManifest) {
                    requestManifest()
                    return
                }
                startShare()
            } else {
                showToast()
            }
        }
        isSharePending = false
    }

    private fun onHeaderViewBound(view: View) {
        Log2.d(LOG_ID, "onHeaderViewBound: isHidden=$isHidden, isVisible=$isVisible")
        // headerView is assigned first because every header getter below reads it; with no card
        // state the method stops right after.
        headerView = view
        val item = viewModel.cardState.value ?: return
        commentEditSection.setShown(item.isCommentsEnabled)
        setupToolbar()
        setupCover(view)
        setFullscreen(!isPortrait())
        renderSwitchItems(viewModel.cardState.value)
        updateMenu()
        logoutButton.text = Strings.get("Logout")
        logoutButton.setOnClickListener { commentsViewModel.signOut() }
        loginButton.text = Strings.get("Login")
        loginButton.setOnClickListener { signInViewModel.signIn() }
        // Both sign-in buttons start hidden; onSignedInChange reveals the right one when a user
        // state arrives.
        loginButton.setShown(false)
        logoutButton.setVisible(false)
        // Once the edit section has a position, a negative offset equal to its top scrolls the
        // list so the section sits at the top.
        if (shouldScrollToComments()) {
            commentEditSection.doAfterLayout {
                (recyclerView.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(0, -commentEditSection.top)
            }
        }
        // Comment posting asks for a display name through a text dialog; the last argument passed
        // to create is 16.
        commentsViewModel.onNameRequired = { initialValue: String ->
            val activity = requireActivity()
            val dialogBuilder = TextInputDialogBuilder(activity)
            dialogBuilder.onOk = { name: String -> commentsViewModel.submitName(name) }
            dialogBuilder.onCancel = { commentsViewModel.cancelSignIn() }
            dialogBuilder.create(Strings.get("Enter your name"), Strings.get("Name"), initialValue, 16).show()
        }
        // The current-user lambda survives rebinds and is removed only in doDestroy, so it is
        // added just once.
        if (!commentsViewModel.currentUser.hasLambda(onSignedInChange)) {
            commentsViewModel.currentUser.addLambda(onSignedInChange)
        }
        // Tapping a comment scrolls it into place before the reply panel opens with a titled
        // prompt.
        commentsViewModel.onItemClick = { position: Int, comment ->
            val title = Strings.format("Reply to {0}", comment.author.name)
            scrollToItem(position) { replyFragment.show(comment, title) }
        }
        // Replaced on every bind and removed in onDestroyView.
        commentsViewModel.isSending.removeLambda(onProgressChange)
        commentsViewModel.comments.removeLambda(onCommentsChange)
        commentsViewModel.isSending.addLambda(onProgressChange)
        commentsViewModel.comments.addLambda(onCommentsChange)
        signInViewModel.loadingListener = { inProgress: Boolean ->
            logoutButton.isEnabled = !inProgress
        }
        // A null token from sign-in is ignored.
        signInViewModel.successListener = { token -> token?.let { commentsViewModel.onSignInSuccess(it) } }
        bindingProperty = view.findViewById(R.id.binding_property)
        // The binding property is configured and refreshed only for geolocation landscapes.
        if (viewModel.isGeoLocation) {
            setupBindingProperty()
            viewModel.updateBindingProps()
        }
        setupServerInfo(view)
        if (item.isCommentsEnabled) {
            commentEditFragment.attachTo(commentEditSection)
        }
        setupCommentsIfEnabled()
        // Called last so license-driven header state is applied after all header views are wired.
        viewModel.onLicenseChanged()
    }

    private fun onManifestLoaded(success: Boolean) {
        Log2.d(LOG_ID, "onManifestLoaded: success=$success")
        // A pending share consumes this result and returns, so the menu and cover info are not
        // refreshed on that path.
        if (isSharePending) {
            Log2.d(LOG_ID, "onManifestLoaded: resuming a pending share ...")
            isSharePending = false
            if (success) {
                startShare()
            } else {
                showToast()
            }
            return
        }
        val item = viewModel.cardState.value ?: return
        updateMenu()
        val info = item.info ?: return
        // A successful manifest load refreshes the menu and hands the landscape info to the cover
        // controller.
        coverViewModel.setLandscapeInfo(info)
    }

    /**
     * Remote landscapes need a loaded cover and a manifest before sharing. Content-url and local
     * ones go straight to LandscapeExporter with request code 11.
     */
    private fun onShareClick() {
        Log2.d(LOG_ID, "onShareClick")
        val pending = isSharePending
        Log2.d(LOG_ID, "onShareClick: isSharePending=$pending")
        if (pending) {
            return
        }
        val item = checkNotNull(viewModel.cardState.value)
        val activity = requireActivity()
        // Remote landscapes follow the pending-share path; the three branches cover a cover still
        // loading, a cover not yet loaded, and a loaded cover without a manifest.
        if (!LandscapeInfo.isContentUrl(item.landscapeId) && !LandscapeInfo.isLocal(item.landscapeId)) {
            Log2.d(LOG_ID, "onShareClick: isLoading=${coverViewModel.isLoading.value} isLoaded=${coverViewModel.isLoaded.value}")
            if (coverViewModel.isLoading.value) {
                isSharePending = true
            } else if (!coverViewModel.isLoaded.value) {
                isSharePending = true
                coverViewModel.load()
            } else {
                val info = checkNotNull(item.info)
                if (!info.hasManifest) {
                    isSharePending = true
                    requestManifest()
                }
            }
            // A pending share shows progress and waits for onCoverLoadingFinished or
            // onManifestLoaded to continue.
            if (isSharePending) {
                progressView.setVisible(true)
                return
            }
            startShare()
        } else {
            startActivityForResult(LandscapeExporter.createIntent(activity, landscapeInfo), 11)
        }
    }

    private fun renderSwitchItems(landscapeItem: LandscapeItem?) {
        // A null item throws before any header lookup.
        checkNotNull(landscapeItem)
        val view = headerView
        val switches = view?.findViewById<ViewGroup>(R.id.switches) ?: return
        val switchItems = viewModel.buildPropertyList()
        // An empty property list hides the switch container instead of leaving stale switches.
        if (switchItems.isEmpty()) {
            switches.setVisible(false)
            return
        }
        switches.setVisible(true)
        // Switches are rebuilt from scratch on each call, so repeated card updates never duplicate
        // them.
        switches.removeAllViews()
        switchItems.forEach { item: PropertyItem ->
            run {
                val yoSwitch = YoSwitch(requireContext())
                yoSwitch.layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                )
                yoSwitch.setSummary(null)
                yoSwitch.setText(item.label)
                yoSwitch.setChecked(item.checked)
                // Each toggle reports the item's index and new value back to the view model.
                yoSwitch.setOnCheckedChangeListener { _, checked ->
                    viewModel.onLandscapePropertyChanged(item.index, checked)
                }
                switches.addView(yoSwitch)
            }
        }
    }

    private fun updateOpenButton(state: LoadingState) {
        val button = headerView?.findViewById<MaterialButton>(R.id.open_button) ?: return
        button.setVisible(state.visible)
        // Hidden buttons return early and keep their previous text and listener.
        if (!state.visible) {
            return
        }
        // The open button shows text only; the edit button gets the edit icon instead.
        button.icon = null
        button.text = state.text
        button.setOnClickListener { viewModel.requestUnlock() }
    }

    private fun updateEditButton(state: LoadingState) {
        val button = headerView?.findViewById<MaterialButton>(R.id.edit_button) ?: return
        button.setVisible(state.visible)
        if (!state.visible) {
            return
        }
        button.text = state.text
        button.icon = ContextCompat.getDrawable(requireContext(), R.drawable.ic_edit)
        button.setOnClickListener { viewModel.onUnlockPressed() }
    }

    private fun updateUnlockSection(visible: Boolean) {
        val view = headerView ?: return
        view.findViewById<View>(R.id.unlock_separator).setVisible(visible)
        // The separator and section are shown or hidden together; only the section uses GONE
        // explicitly.
        view.findViewById<ViewGroup>(R.id.unlock_section).visibility = if (visible) View.VISIBLE else View.GONE
        if (!visible) {
            return
        }
        // Text, icon and click handler are refreshed every time the section is shown, and in
        // landscape the button is resized to fit beside the card.
        view.findViewById<TextView>(R.id.unlock_text).text = Strings.getRewardedVideoText(3)
        val button = view.findViewById<MaterialButton>(R.id.unlock_button)
        button.text = Strings.getWatchVideoLabel()
        button.icon = ContextCompat.getDrawable(requireContext(), R.drawable.ic_video)
        button.setOnClickListener { startRewardedVideo() }
        resizeForLandscape(button)
    }
}
