/*
 * Hosts the steps that turn a photo into a landscape. The EraserViewModel's action signal decides
 * which fragment fills the container, and its finish signal ends the activity with the new
 * landscape's id or with a cancel. Fragments get the photo through request(), which decodes the
 * intent's uri once on a worker thread and hands the result to every callback queued in the
 * meantime. The steps' flags live in a Bundle that is saved and restored across recreation. The
 * listeners added in onCreate are removed in onDestroy, which also cancels a load that is still
 * running.
 */
package yo.skyeraser.activity

import action.SkyAction
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.eraser.BaseSkyEraserFragment
import app.eraser.BlurFragment
import app.eraser.EraserChoiceFragment
import app.eraser.HorizonLevelFragment
import app.eraser.ParamsHost
import app.eraser.RotateFragment
import app.log.SkyLog
import core.Clock
import dataholder.SkyEraserDataHolder
import imaging.OrientationFixer
import landscape.photo2.PhotoData
import photo.PhotoProcessor
import rs.lib.mp.event.EventListener
import rs.lib.mp.task.AsyncTask
import util.ExifReader
import viewmodel.EraserViewModel
import yo.app.R
import yo.lib.android.view.ProgressView
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeManifest
import kotlin.math.max

/**
 * The photo editor (ACTION_OPEN_NEW_PHOTO on a photo's uri): makes a landscape of the photo step
 * by step (find the sky, rotate, level the horizon, soften the sky's edge), then saves it and
 * answers with the new landscape's id ("landscapeId"). The crop step, which this build lacks, is
 * passed over, and so are the horizon and sky-edge steps when the sky was cut by hand.
 */
class SkyEraserActivity : AppCompatActivity(), SkyEraserDataHolder, ParamsHost {
    private lateinit var viewModel: EraserViewModel
    private lateinit var progressView: ProgressView
    /**
     * Flags set by the steps through setBoolean, saved in onSaveInstanceState so they outlive
     * recreation.
     */
    private val params = Bundle()
    /**
     * Taken from the view model in onCreate, so a photo already decoded survives recreation.
     */
    private var photoData: PhotoData? = null
    /**
     * Non-null while a decode runs; a second request only queues its callback.
     */
    private var loadTask: AsyncTask? = null
    private val pendingCallbacks = ArrayList<SkyEraserDataHolder.Callback>()

    /** Made again after a configuration change or a process restart. */
    var restored = false
        private set

    /**
     * A null action throws here.
     */
    private val actionListener = EventListener<SkyAction> { showAction(checkNotNull(it)) }
    private val finishListener = EventListener<String?> { onEditFinished(it) }

    fun getProgressView(): ProgressView = progressView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        restored = savedInstanceState != null
        savedInstanceState?.getBundle(STATE_PARAMS)?.let { params.putAll(it) }
        setContentView(R.layout.sky_eraser_activity)
        progressView = findViewById(R.id.progress_view)
        viewModel = ViewModelProvider(this)[EraserViewModel::class.java]
        photoData = viewModel.photoData
        // Only a true flag is copied, so a missing extra leaves any restored value as it is.
        intent.getBooleanExtra(EXTRA_IS_CAMERA_PHOTO, false).let { if (it) params.putBoolean(EXTRA_IS_CAMERA_PHOTO, true) }
        viewModel.onActionChanged.add(actionListener)
        viewModel.onFinish.add(finishListener)
        // Only a fresh start shows the first step; after recreation the fragment manager restores
        // the current fragment.
        if (savedInstanceState == null) showAction(viewModel.action)
    }

    override fun onDestroy() {
        viewModel.onActionChanged.remove(actionListener)
        viewModel.onFinish.remove(finishListener)
        loadTask?.cancel()
        super.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBundle(STATE_PARAMS, params)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        val fragment = supportFragmentManager.findFragmentById(R.id.fragment_container) as? BaseSkyEraserFragment
        // The current step can consume back; otherwise the editor closes with RESULT_CANCELED.
        if (fragment != null && fragment.onBackPressed()) return
        setResult(RESULT_CANCELED)
        super.onBackPressed()
    }

    private fun showAction(action: SkyAction) {
        // Actions that arrive while the activity is finishing are dropped.
        if (isFinishing) return
        // The horizon and sky-edge screens show the photo cut by its mask; a manual cut has none
        // here (the manual eraser screen is not in the tree), so they are passed over.
        val hasMask = photoData?.mask != null
        val fragment: Fragment = when {
            action == SkyAction.ERASER_CHOICE -> EraserChoiceFragment()
            action == SkyAction.ROTATE -> RotateFragment()
            action == SkyAction.HORIZON_LEVEL && hasMask -> HorizonLevelFragment()
            action == SkyAction.OUTLINE && hasMask -> BlurFragment()
            else -> {
                viewModel.startAction(action)
                return
            }
        }
        SkyLog.info(TAG, "showAction: %s", action)
        // The action can arrive after the state was saved, and allowing state loss avoids the
        // exception that commit() would throw then.
        supportFragmentManager.beginTransaction().replace(R.id.fragment_container, fragment).commitAllowingStateLoss()
    }

    private fun onEditFinished(landscapeId: String?) {
        if (landscapeId == null) {
            setResult(RESULT_CANCELED)
        } else {
            val data = Intent()
            data.putExtra("landscapeId", landscapeId)
            // The caller's locationId, if any, is passed back unchanged with the new landscape's
            // id.
            intent.getStringExtra("locationId")?.let { data.putExtra("locationId", it) }
            setResult(RESULT_OK, data)
        }
        finish()
    }

    override fun getPhotoData(): PhotoData? = photoData

    override fun request(miniPreviewRotation: Int, requiresUri: Boolean, callback: SkyEraserDataHolder.Callback) {
        val loaded = photoData
        if (loaded != null && !loaded.isInvalid()) {
            // A photo that is already valid is posted to the main thread instead of given at once,
            // so the callback runs after request returns, just as it does after a load.
            Clock.getMainThread().post { callback.onPhotoData(loaded) }
            return
        }
        pendingCallbacks.add(callback)
        // A load is already running, so the callback only waits in the queue.
        if (loadTask != null) return
        // Throws when the intent carries no uri.
        val uri = checkNotNull(intent.data) { "no photo uri" }
        var bitmap: Bitmap? = null
        val task = object : AsyncTask(Clock.workerThread()) {
            override fun doRun() {
                bitmap = decodePhoto(uri)
            }
        }
        // Runs once when the decode ends; a bitmap that could not be read ends the editor as
        // cancelled.
        task.onFinishSignal.addOnce {
            loadTask = null
            val photo = bitmap
            if (photo == null) {
                SkyLog.warn(TAG, "can't read the photo %s", uri)
                onEditFinished(null)
                return@addOnce
            }
            // The new landscape info is keyed by the uri string and gets a new manifest.
            val info = LandscapeInfo(uri.toString())
            info.manifest = LandscapeManifest()
            val data = PhotoData(info, uri)
            data.photoBitmap = photo
            data.isFromCamera = getBoolean(EXTRA_IS_CAMERA_PHOTO, false)
            photoData = data
            viewModel.photoData = data
            // The queue is copied and cleared before the callbacks run, so a callback that calls
            // request again does not change the list being walked.
            val callbacks = ArrayList(pendingCallbacks)
            pendingCallbacks.clear()
            callbacks.forEach { it.onPhotoData(data) }
        }
        loadTask = task
        task.start()
    }

    /** The photo upright, at most [MAX_PHOTO_SIZE] pixels on its longer side (sampled by powers of 2). */
    private fun decodePhoto(uri: Uri): Bitmap? {
        // The whole file is read into memory so that it can be decoded twice and its EXIF read
        // from the same bytes; a uri that cannot be opened gives null.
        val bytes = contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return null
        val options = BitmapFactory.Options()
        // The first pass reads only the photo's dimensions.
        options.inJustDecodeBounds = true
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
        // Rounds up: a 5000×3000 photo gives (5000 + 2047) / 2048 = 3, and calcSampleSize turns
        // that ratio into the inSampleSize.
        val ratio = (max(options.outWidth, options.outHeight) + MAX_PHOTO_SIZE - 1) / MAX_PHOTO_SIZE
        options.inJustDecodeBounds = false
        options.inSampleSize = PhotoProcessor.calcSampleSize(ratio, true)
        options.inMutable = true
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options) ?: return null
        // The EXIF orientation is read from a second stream over the same bytes.
        return OrientationFixer.fixOrientation(bitmap, ExifReader.readOrientation(bytes.inputStream()))
    }

    override fun setBoolean(key: String, value: Boolean) {
        params.putBoolean(key, value)
    }

    override fun getBoolean(key: String, defaultValue: Boolean): Boolean = params.getBoolean(key, defaultValue)

    companion object {
        private const val TAG = "SkyEraserActivity"
        private const val STATE_PARAMS = "params"
        const val EXTRA_IS_CAMERA_PHOTO = "extra_is_camera_photo"
        // The longest side, in pixels, that the decoded photo aims for.
        private const val MAX_PHOTO_SIZE = 2048
    }
}
