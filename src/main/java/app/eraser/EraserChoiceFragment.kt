/*
 * Shows a screen where the user chooses between automatic server sky detection and cutting the sky
 * by hand, with a looping demo video laid over the preview image. Two variant rows are inflated
 * into a container, and clicking a row or its radio button keeps the selected state in step across
 * variantViews and radioButtons. The Next button and the forward menu item read which row is
 * selected and start either server detection or the manual path. A server detection task reports
 * back through its finish signal to handleDetectionResult, which completes detection on the view
 * model or shows a toast or a retry dialog. The video player is built when the TextureView surface
 * becomes available, sized to the image once prepared, and torn down in onStop, with isStopped
 * guarding late callbacks.
 */
package app.eraser

import android.content.DialogInterface
import android.content.res.AssetFileDescriptor
import android.content.res.Configuration
import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.os.Bundle
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.view.children
import action.SkyAction
import config.FeatureFlags
import app.bridge.Analytics
import app.bridge.ErrorReporter
import log.Log2
import detection.DetectionTask
import stats.StatsTracker
import app.log.SkyLog
import i18n.Strings
import java.io.IOException
import core.Logger
import maskmodel.DetectionRequest
import landscape.photo2.PhotoData
import rs.lib.mp.task.Task2
import ui.ViewUtils
import yo.app.R

/**
 * Step of the sky eraser flow that reads and edits photoData and drives viewModel, both inherited
 * rather than declared here.
 */
class EraserChoiceFragment : BaseSkyEraserFragment("EraserChoiceFragment") {
    private lateinit var toolbar: Toolbar

    /**
     * Holds the retry/manual error dialog so onDestroyView can dismiss it; null while none is
     * shown.
     */
    private var dialog: AlertDialog? = null
    private lateinit var surfaceView: TextureView
    private lateinit var imageBefore: ImageView
    /**
     * Assigned at the end of prepareVideo; onStop tears video down only when this is non-null.
     */
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Wraps the TextureView's SurfaceTexture for the player and is released when that texture is
     * destroyed.
     */
    private var videoSurface: Surface? = null
    /**
     * Filled in the same order as variantViews by bindVariantView, so when every row has a radio,
     * index i in both lists is the same variant: 0 automatic, 1 manual.
     */
    private val radioButtons = ArrayList<RadioButton>()
    private val variantViews = ArrayList<View>()
    /**
     * Non-null only while a detection started by performServerSkyDetection is in flight;
     * startSkyDetection does not set it, so cancelPendingTask ignores that path.
     */
    private var pendingTask: Task2? = null
    /**
     * Set true by onStop when a player exists and false when a new surface arrives; prepareVideo,
     * onPlayerReady and the posted start runnable check it so a stopped fragment never starts
     * playback.
     */
    internal var isStopped = false

    /**
     * Row that populateVariants clicks after rebuilding, so a fresh screen starts on the automatic
     * row; confirmSelectedVariant reads the views' isSelected instead.
     */
    private var selectedVariant = 0

    /**
     * One shared instance so onStop can remove the same reference that fitVideoToImage added.
     */
    private val layoutChangeListener =
        View.OnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> }

    override fun requiresPhotoDataUri(): Boolean {
        return false
    }

    override fun getTitle(): String =
        Strings.translate("Sky") + " - " + Strings.translate("New landscape")

    override fun onBackPressed(): Boolean {
        if (viewModel.isRunning) {
            // Read before cancelPendingTask, because that call hides the progress view and a later
            // check would always see it hidden.
            val progressWasVisible: Boolean = isProgressViewVisible
            cancelPendingTask()
            StatsTracker.track("userPressedBack")

            // Back is consumed only when it dismissed visible progress, so the user stays on this
            // screen.
            if (progressWasVisible) {
                return true
            }
        }

        val photoData = viewModel.photoData
        if (photoData != null) {
            // When photo data already has obroRio set, the view model exits silently before the
            // base class handles back.
            if (photoData.obroRio != null) {
                viewModel.exitSilently()
            }
        }

        return super.onBackPressed()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Orientation may have changed, so compact mode is recomputed from isCompactLayout.
        view?.findViewById<View>(R.id.images)?.let {
            ViewUtils.setCompact(it, isCompactLayout)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.sky_eraser_forward, menu)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // The base view is not used; only the call's side effects matter here.
        super.onCreateView(inflater, container, savedInstanceState)
        val root = inflater.inflate(R.layout.new_photo_welcome_fragment, container, false) as ViewGroup
        // The event is logged only when the activity reports it was restored.
        if (skyEraserActivity.restored) {
            Analytics.logEvent(
                "dse_erase_choice",
                emptyMap<String, Any>()
            )
        }

        imageBefore = root.findViewById<ImageView>(R.id.image_before)
        surfaceView = root.findViewById<TextureView>(R.id.surface_view)

        val images: View = root.findViewById<View>(R.id.images)
        ViewUtils.setCompact(images, isCompactLayout)

        // Video setup follows the surface lifecycle: each new surface triggers prepareVideo, so
        // returning after onStop builds a fresh player.
        surfaceView.setSurfaceTextureListener(object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(
                surface: SurfaceTexture,
                width: Int,
                height: Int
            ) {
                // Cleared so prepareVideo runs fully after an earlier onStop.
                isStopped = false
                prepareVideo()
            }

            override fun onSurfaceTextureSizeChanged(
                surface: SurfaceTexture,
                width: Int,
                height: Int
            ) {
                // ignore
            }

            override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
                // Returning true lets the TextureView release the SurfaceTexture.
                videoSurface?.release()
                // Cleared alongside release so the field never refers to a released surface.
                videoSurface = null
                return true
            }

            override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
                // ignore
            }
        })
        val link: TextView = root.findViewById<TextView>(R.id.link)
        val linkText = SpannableString(Strings.translate("Skip"))
        val underlineSpan = UnderlineSpan()
        // The underline covers the whole translated text, so its length sets the span end.
        linkText.setSpan(underlineSpan, 0, linkText.length, 0)
        link.text = linkText
        // Skip goes straight to the manual cut without consulting the selected variant.
        link.setOnClickListener { applyManualCut() }
        ViewUtils.setCompact(link, isPortrait)

        // In landscape a second left-hand link shares the same underlined text and action.
        if (!isPortrait) {
            val leftLink: TextView = root.findViewById<TextView>(R.id.left_link)
            leftLink.text = linkText
            leftLink.setOnClickListener { applyManualCut() }
            ViewUtils.setCompact(leftLink, true)
        }

        var label: TextView = root.findViewById<TextView>(R.id.label_prompt)
        label.setText(Strings.translate("Make the sky reflect the weather - cut the sky out"))
        // Portrait wraps up to five lines inside a fixed-width dimension; landscape uses one
        // full-width line.
        label.setMaxLines(if (isPortrait) 5 else 1)

        val lp: ViewGroup.LayoutParams = label.getLayoutParams()
        lp.width =
            if (this.isPortrait) resources.getDimensionPixelSize(R.dimen.new_photo_welcome_prompt_text_width) else ViewGroup.LayoutParams.MATCH_PARENT
        label.setLayoutParams(lp)

        // Needed so onCreateOptionsMenu runs and the forward item appears.
        setHasOptionsMenu(true)

        val nextButton: Button = root.findViewById<Button>(R.id.button)
        nextButton.setText(Strings.translate("Next"))
        nextButton.setOnClickListener { confirmSelectedVariant() }
        val nextButtonLayoutParams: ViewGroup.LayoutParams =  nextButton.getLayoutParams()
        // Full width only in portrait without the wide-layout flag, the same rule bindVariantView
        // uses for rows.
        if (isPortrait && !FeatureFlags.isWideLayout) {
            nextButtonLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        } else {
            nextButtonLayoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
        }

        nextButton.setLayoutParams(nextButtonLayoutParams)
        toolbar = root.findViewById<Toolbar>(R.id.toolbar)
        return root
    }

    override fun onDestroy() {
        // Cancels any server detection, then asks the view model for ROTATE before the base
        // teardown.
        cancelPendingTask()
        viewModel.requestAction(SkyAction.ROTATE)
        super.onDestroy()
    }


    override fun onDestroyView() {
        // Dismissed here so the dialog does not outlive the views it was built against.
        this.dialog?.let {
            it.dismiss()
            this.dialog = null
        }

        super.onDestroyView()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.forward) {
            // The forward item behaves exactly like the Next button.
            confirmSelectedVariant()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onStop() {
        if (mediaPlayer != null) {
            imageBefore.removeOnLayoutChangeListener(layoutChangeListener)

            // Reset comes before release; both swallow exceptions so stopping always continues.
            resetMediaPlayer()
            releaseMediaPlayer()
            isStopped = true
        }

        // Runs even when no player exists, so leaving the screen always cancels server detection.
        cancelPendingTask()

        super.onStop()
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val t = Strings.translate("Your photo will be sent to YoWindow server to detect the sky.") + " " + Strings.translate("The photo will NOT be kept on the server.")
        // This notice is later shown only while the automatic row is selected, via selectVariant.
        detailsView.text = t
        // Must run here, not in onCreateView: clicking the default row reaches detailsView, which
        // calls requireView.
        populateVariants(view)
    }


    /**
     * Looked up on each access and throws if the fragment has no view.
     */
    private val detailsView: TextView
        get() = requireView().findViewById<TextView>(R.id.details)

    /**
     * Sizes a row and wires two click paths to one selection. A radio click checks only that
     * radio, selects its index and marks its row selected; a row click marks the row selected by
     * index and checks the radio at the same index. Both rely on the two lists growing in step,
     * which holds only when each row has a RadioButton in radio_container.
     */
    private fun bindVariantView(variantView: View) {
        val layoutParams = variantView.layoutParams
        layoutParams.width = if (this.isPortrait && !FeatureFlags.isWideLayout) {
            ViewGroup.LayoutParams.MATCH_PARENT
        } else {
            ViewGroup.LayoutParams.WRAP_CONTENT
        }
        variantView.layoutParams = layoutParams

        val group = variantView.findViewById(R.id.radio_container) as ViewGroup
        // Only the first RadioButton child is used; with none, the row works through its own click
        // alone.
        val radio = group.children.firstOrNull { it is RadioButton } as RadioButton?
        if (radio != null) {
            radio.setOnClickListener {
                radioButtons.forEachIndexed { i, rb ->
                    val selected = rb === radio
                    rb.isChecked = selected
                    if (selected) selectVariant(i)
                }
                variantViews.forEach { it.isSelected = it === variantView }
            }

            radioButtons.add(radio)
        }

        variantView.setOnClickListener {
            // Stays 0 if the clicked view is not in variantViews.
            var selectedIndex = 0
            for ((index, view) in variantViews.withIndex()) {
                val selected = view === variantView
                view.isSelected = selected
                if (selected) {
                    selectedIndex = index
                }
                if (selected) {
                    selectVariant(index)
                }
            }

            radioButtons.forEachIndexed { index, rb ->
                rb.isChecked = (selectedIndex == index)
            }
        }

        // Appended after its radio, so one call adds at most one entry to each list.
        variantViews.add(variantView)
    }

    private fun selectVariant(index: Int) {
        selectedVariant = index
        // Index 0 is the automatic row, so the notice shows only there; clicking row 1 hides it.
        ViewUtils.setVisible(detailsView, index == 0)
    }

    private fun confirmSelectedVariant() {
        // Index 0 starts server detection; 1, and -1 when no row is selected, both take the manual
        // path.
        when (variantViews.indexOfFirst { it.isSelected }) {
            0 -> performServerSkyDetection()
            else -> useManualObroRio()
        }
    }

    /**
     * Cancels any running work, then marks a copy of the default view as wanting sky without an
     * auto mask, commits photo data, resets mask blur, stores the copy and sets action to
     * ERASER_CHOICE.
     */
    internal fun useManualObroRio() {
        if (viewModel.isRunning) {
            viewModel.cancel()
        }

        // error throws IllegalStateException, so this path needs landscapeInfo to be present.
        val info = photoData.landscapeInfo ?: error("Required value was null.")
        // Edits go to a copy whose defaultView is changed and which replaces info.manifest only at
        // the end.
        val manifest = info.manifest.copy()
        val view = manifest.defaultView
        view.wasSkyAutoMasked = false
        view.wantSky = true
        photoData.commit()
        view.resetMaskBlur()
        info.manifest = manifest
        viewModel.action = SkyAction.ERASER_CHOICE
    }


    /**
     * Runs from the task's finish signal; progress and pendingTask are cleared first so a later
     * cancelPendingTask does not cancel the view model for a finished task.
     */
    internal fun handleDetectionResult(task: DetectionTask) {
        hideProgressView()
        pendingTask = null
        if (task.result == null) {
            showDetectionError(task)
            return
        }
        viewModel.completeDetection()
    }

    private fun onPlayerReady() {
        // Preparation is asynchronous and may finish after onStop, when sizing and starting must
        // not happen.
        if (isStopped) {
            return
        }
        fitVideoToImage()
    }

    /**
     * Unlike the server path, this task is not stored in pendingTask, so back, stop and destroy do
     * not cancel it.
     */
    internal fun startSkyDetection(request: DetectionRequest) {
        showProgressView()
        val task = viewModel.startDetection(request)
        task.onFinishSignal.add { handleDetectionResult(task) }
    }

    private fun applyManualCut() {
        // Manual defaults are written into the manifest before the view model is told the mask is
        // finished.
        prepareManualMask(photoData)
        viewModel.finishManualMask()
    }

    private fun prepareManualMask(photoData: PhotoData) {
        val info = photoData.landscapeInfo ?: error("Required value was null.")
        val manifest = info.manifest.copy()
        val defaultView = manifest.defaultView
        // Throws IllegalStateException if the bitmap is not loaded.
        val bitmap = photoData.bitmap ?: error("Required value was null.")
        // An unset horizon defaults to mid-height in scaled units: height 1001, scale 2 gives 1001
        // / 2 = 500 in integer math, then 1000.
        if (!defaultView.isHorizonLevelSet) {
            defaultView.horizonLevel = (bitmap.height / 2 * photoData.scale).toInt()
        }
        photoData.commit()
        manifest.name = "landscape"
        defaultView.wantSky = false
        defaultView.wasSkyAutoMasked = false
        defaultView.resetMaskBlur()
        info.manifest = manifest
    }

    /**
     * Three outcomes: reuse an existing auto mask; after a sky_not_found error, toast and cut
     * manually without contacting the server; otherwise start server detection with progress and
     * record the task.
     */
    internal fun performServerSkyDetection() {
        val info = photoData.landscapeInfo ?: error("Required value was null.")
        // A mask counts only if it was auto-masked; a manually made mask is re-detected.
        if (photoData.existingMask != null && info.defaultView.manifest.wasSkyAutoMasked) {
            SkyLog.log(logTag, "performServerSideObroRioDetection: using existing mask")
            viewModel.completeDetection()
            return
        }

        val error = viewModel.lastError
        if (error != null && error.code == "sky_not_found") {
            // Code was just checked non-null, so this block always runs.
            error.code?.let {
                val message = getErrorMessage(it)
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
            }
            applyManualCut()
            return
        }

        SkyLog.log(logTag, "performServerSideObroRioDetection")
        showProgressView()
        val task = viewModel.startServerDetection()
        task.onFinishSignal.add { handleDetectionResult(task) }
        // Stored so cancelPendingTask can later hide progress and cancel the view model.
        pendingTask = task
    }


    private fun getErrorMessage(errorCode: String): String {
        // Unlisted codes are shown raw after the translated word; a code abc becomes Error: abc.
        return when (errorCode) {
            "sky_not_found" -> Strings.translate("Sky not found")
            "unknown_error" -> Strings.translate("Error") + ": " + Strings.translate("Unknown")
            else -> Strings.translate("Error") + ": $errorCode"
        }
    }

    /**
     * Clears the container and both lists so indices restart at 0, adds the automatic row then the
     * manual row, and clicks the row at selectedVariant to sync selection, radios and notice
     * visibility.
     */
    private fun populateVariants(view: View) {
        val container: ViewGroup = view.findViewById<ViewGroup>(R.id.variants)
        container.removeAllViews()
        variantViews.clear()
        radioButtons.clear()

        run {
            val layout = R.layout.erasure_variant_layout_with_radio
            val inflater = ViewUtils.inflaterOf(container)
            val item = inflater.inflate(layout, container, false)
            setVariantLabels(
                item,
                Strings.translate("Automatically"),
                Strings.translate("May not be accurate")
            )
            bindVariantView(item)
            container.addView(item)
        }

        run {
            val layout = R.layout.erasure_variant_layout_with_radio
            val inflater = ViewUtils.inflaterOf(container)
            val item = inflater.inflate(layout, container, false)
            bindVariantView(item)
            setVariantLabels(
                item,
                Strings.translate("Manually"),
                Strings.translate("Cut the sky yourself")
            )
            container.addView(item)
        }

        // Only the first (automatic) row gets the larger highlighted text sizes.
        applyVariantTextSizes(container.getChildAt(0))
        val variant = container.getChildAt(selectedVariant)
        // A real click runs the same listener as a user tap, so both lists and the notice update
        // together.
        variant.performClick()
    }


    private fun setVariantLabels(item: View, first: String, second: String) {
        item.findViewById<TextView>(R.id.duration).text = first
        item.findViewById<TextView>(R.id.summary).text = second
    }


    /**
     * An error with a code gives a toast, plus a manual cut for sky_not_found, and no dialog.
     * Otherwise a dialog opens whose retry re-runs server detection and whose other button takes
     * the manual path, both changed below for maskDownloadError.
     */
    private fun showDetectionError(task: DetectionTask) {
        val error = task.error
        if (error != null) {
            error.code?.let {
                val message = getErrorMessage(it)

                Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
                if (it == "sky_not_found") {
                    applyManualCut()
                }
                // let is inline, so this returns from showDetectionError and no dialog is shown.
                return
            }
        }

        var firstListener: () -> Unit = { performServerSkyDetection() }
        var secondListener: () -> Unit = { useManualObroRio() }

        task.error?.let {
            if (it.id == "maskDownloadError") {
                // For a failed mask download, retry becomes an ApplyPreviewAction built from the
                // task and this fragment.
                firstListener = ApplyPreviewAction(task, this)
                task.maskInfo?.let { mask ->
                    secondListener = {
                        viewModel.retryWithMask(mask.url)
                        useManualObroRio()
                    }
                }
            }
        }

        showDetectionErrorDialog(firstListener, secondListener)
    }

    private fun showDetectionErrorDialog(
        onRetry: () -> Unit,
        onProceedManually: () -> Unit
    ) {
        // Not attached to an activity means no dialog can be built, so nothing happens.
        val activity = this.getActivity()
        if (activity == null) {
            return
        }

        val builder: AlertDialog.Builder = AlertDialog.Builder(activity)
        val view: View =
            layoutInflater.inflate(R.layout.alert_dialog_with_vertical_layout, null, false)
        val messageText: TextView = view.findViewById<TextView>(R.id.text)
        messageText.text = Strings.translate("Error")
        val top: Button = view.findViewById<Button>(R.id.first_button)
        top.text = Strings.translate("Retry")
        val bottom: Button = view.findViewById<Button>(R.id.second_button)
        bottom.text = Strings.translate("Cut the sky yourself")
        builder.setView(view)
        // Cancelling by back or tapping outside only closes the dialog, running neither callback.
        builder.setOnCancelListener(
            object : DialogInterface.OnCancelListener {
                override fun onCancel(dialog: DialogInterface?) {
                }
            })


        val dialog: AlertDialog = builder.create()

        top.setOnClickListener {
            // Dismissed before the callback, which may open a new dialog or change screens.
            dialog.dismiss()
            onRetry()
        }

        bottom.setOnClickListener {
            dialog.dismiss()
            onProceedManually()
        }

        // Kept so onDestroyView can dismiss it; a second dialog replaces the stored reference.
        this.dialog = dialog
        dialog.show()
    }

    protected override fun onLandscapeUpdated() {
        super.onLandscapeUpdated()
        // The view model refreshes after the base class has handled the update.
        viewModel.refreshLandscape()
    }

    private fun cancelPendingTask() {
        // The null check means repeated calls from back, stop and destroy cancel once, and
        // finished tasks, already cleared, are left alone.
        if (pendingTask != null) {
            pendingTask = null
            hideProgressView()
            viewModel.cancel()
        }
    }


    // Sizes the video surface to the area the image occupies inside its view
    private fun fitVideoToImage() {
        // CENTER fit keeps aspect ratio, so both scales match: an 800x600 drawable in a 400x400
        // view gives scale 0.5 and a 400x300 surface.
        val bitmap = imageBefore.drawable
        val bitmapWidth = bitmap.intrinsicWidth
        val bitmapHeight = bitmap.intrinsicHeight

        val bitmapRect = RectF()
        val viewRect = RectF()
        bitmapRect.set(0f, 0f, bitmapWidth.toFloat(), bitmapHeight.toFloat())
        viewRect.set(
            0f,
            0f,
            imageBefore.getWidth().toFloat(),
            imageBefore.getHeight().toFloat()
        )

        val mx = Matrix()
        mx.setRectToRect(bitmapRect, viewRect, Matrix.ScaleToFit.CENTER)
        val matrixValues = FloatArray(9)
        mx.getValues(matrixValues)

        val surfaceLayoutParams = surfaceView.getLayoutParams()
        surfaceLayoutParams.height = (bitmapHeight * matrixValues[Matrix.MSCALE_Y]).toInt()
        surfaceLayoutParams.width = (bitmapWidth * matrixValues[Matrix.MSCALE_X]).toInt()
        imageBefore.addOnLayoutChangeListener(layoutChangeListener)
        // Layout params are applied in a posted runnable after the current pass; looping playback
        // starts only if still not stopped and not already playing.
        handler.post(
            object : Runnable {
                override fun run() {
                    surfaceView.setLayoutParams(surfaceLayoutParams)
                    val mp = mediaPlayer
                    if (mp != null && !isStopped && !mp.isPlaying) {
                        mp.setLooping(true)
                        mp.start()
                    }
                }
            })
    }


    internal fun prepareVideo() {
        // Each new surface gets a fresh player bound to a Surface over the TextureView texture;
        // onPrepared leads to onPlayerReady, then fitVideoToImage, which starts playback.
        val mp = MediaPlayer()
        surfaceView.getSurfaceTexture()
        val surface = Surface(surfaceView.getSurfaceTexture())
        videoSurface = surface
        mp.setSurface(surface)
        mp.setOnPreparedListener(
            object : MediaPlayer.OnPreparedListener {
                override fun onPrepared(mp: MediaPlayer?) {
                    onPlayerReady()
                }
            })
        var afd: AssetFileDescriptor? = null
        try {
            // Null when the fragment has no context, which ends setup below without a player.
            afd = context?.getAssets()?.openFd("tutorial/paris_scroll.mp4")
        } catch (ioe: IOException) {
            Logger.error(Log2.stackTraceString(ioe))
            mediaPlayer = null
            return
        }

        if (afd == null) {
            return
        }

        try {
            if (!isStopped) {
                // Skipped when stopped while opening the asset, so no source is attached.
                mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength())
            }
        } catch (ioe: IOException) {
            Logger.error(Log2.stackTraceString(ioe))
            mediaPlayer = null
            return
        } finally {
            // The player needs the descriptor only during setDataSource, so it is closed on every
            // path.
            runCatching { afd.close() }
        }

        if (!isStopped) {
            try {
                // Failures are logged and reported, but the player is still stored so onStop can
                // release it.
                mp.prepareAsync()
            } catch (e: Exception) {
                Logger.exception(e)
                ErrorReporter.Debug.logException(e)
            }
        }
        mediaPlayer = mp
    }

    private val isCompactLayout: Boolean
        get() {
            // Compact in portrait or whenever the wide-layout flag is on.
            return this.isPortrait || FeatureFlags.isWideLayout
        }

    private fun applyVariantTextSizes(item: View) {
        val topSize = resources.getDimensionPixelSize(R.dimen.eraser_variant_highlighted_top_text_size)
        val bottomSize = resources.getDimensionPixelSize(R.dimen.eraser_variant_highlighted_bottom_text_size)
        // Dimensions are resolved in pixels, so the size is applied in pixel units to avoid
        // rescaling.
        item.findViewById<TextView>(R.id.duration).setTextSize(TypedValue.COMPLEX_UNIT_PX, topSize.toFloat())
        item.findViewById<TextView>(R.id.summary).setTextSize(TypedValue.COMPLEX_UNIT_PX, bottomSize.toFloat())
    }

    private fun resetMediaPlayer() {
        try {
            // Exceptions are swallowed so onStop can still release the player and finish.
            mediaPlayer?.reset()
        } catch (x: Exception) {
            // ignore
        }
    }

    private fun releaseMediaPlayer() {
        try {
            // Exceptions are swallowed so stopping never fails here.
            mediaPlayer?.release()
        } catch (x: java.lang.Exception) {
            // ignore
        }
    }

}
