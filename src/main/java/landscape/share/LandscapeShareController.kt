/*
 * Builds a share chooser for a landscape on a main-dispatcher coroutine scope. It finds or creates
 * a cover JPEG in the external cache "share" folder and turns it into a content URI through
 * FileProvider. It then gets a short link, except on the Huawei store, which keeps the fixed
 * download URL, and passes the finished chooser intent to onShareIntentReady. Remote landscapes
 * scale their downloaded photo to 760 pixels high, while native ones download a high-res cover
 * through Picasso or fall back to copying the bundled asset. Progress and failures go out through
 * onLoadingChanged and onError, and release clears all three callbacks and cancels the running
 * share.
 */
package landscape.share

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri

import androidx.core.content.FileProvider

import app.dialog.getBitmapSync

import app.services.DynamicLinks
import app.services.Services

import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso

import coroutine.ScopeContexts

import cover.Lang

import items.LandscapeItem

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import i18n.Strings

import app.bridge.ErrorReporter
import log.Log2

import rs.lib.mp.file.FileIo

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File

import kotlin.math.roundToInt

import yo.lib.mp.model.Store
import yo.lib.mp.model.StoreUtil
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.landscape.NativeLandscapeIds

class LandscapeShareController(private val context: Context) {
    /**
     * Holds only the latest launch, so a second shareLandscape call overwrites it and release can
     * cancel only that one.
     */
    private var shareJob: Job? = null
    private val scope = CoroutineScope(ScopeContexts.base + Dispatchers.Main)
    var onError: ((String?) -> Unit)? = null
    var onLoadingChanged: ((Boolean) -> Unit)? = null
    var onShareIntentReady: ((Intent) -> Unit)? = null

    fun shareLandscape(landscapeItem: LandscapeItem) {
        shareJob = scope.launch {
            // The loading flag covers only the cover lookup, not the short-link request that
            // follows.
            onLoadingChanged?.invoke(true)
            val coverFile = resolveCoverFile(landscapeItem)
            onLoadingChanged?.invoke(false)
            val coverUri = if (coverFile != null) {
                try {
                    // getUriForFile throws when the file is outside every configured provider
                    // root. The catch then reports a missing file to the error reporter, or else
                    // calls onError, and in both cases leaves coverUri null.
                    FileProvider.getUriForFile(context, Services.fileProviderAuthority, coverFile)
                } catch (e: Throwable) {
                    e.printStackTrace()
                    Log2.log("LandscapeCoverShareController", "shareAsync: error getting uri from FileProvider")
                    Log2.logException(e)
                    if (!coverFile.exists()) {
                        ErrorReporter.Debug.setExtra("cover_file", coverFile.absolutePath)
                        ErrorReporter.Debug.reportException(RuntimeException("Cover file does NOT exist"))
                    } else {
                        onError?.invoke("Failed to find configured root")
                    }
                    null
                }
            } else {
                null
            }
            // Fixed download URL, kept whenever no short link is produced.
            var url = StoreUtil.getShortDownloadFreeUrl()
            if (YoModel.store != Store.HUAWEI) {
                // Suspends until the dynamic-link task finishes, and a null result keeps the
                // download URL.
                val shortLink = getCoverLoader().createLink(landscapeItem.landscapeId).await()
                if (shortLink != null) {
                    url = shortLink.toString()
                } else {
                    Log2.log("LandscapeCoverShareController", "problem preparing a dynamic link")
                }
            }
            // No cover file gives onError(null). A file whose URI failed sends nothing more,
            // because the catch above has already handled it.
            if (coverFile == null) {
                onError?.invoke(null)
            } else if (coverUri != null) {
                Log2.log("LandscapeCoverShareController", "shareAsync: sending url=$url, cover=$coverUri")
                // Throws inside the coroutine when the collection has no info for this id.
                val item = LandscapeInfoCollection.get(landscapeItem.landscapeId)
                if (item == null) throw IllegalStateException("Required value was null.".toString())
                sendShareIntent(item, coverUri, url)
            }
            // Runs only on normal completion, so an exception or cancellation leaves the old job
            // reference in place.
            shareJob = null
        }
    }

    // Remote landscapes use their downloaded photo; native ones try the high-res cover first, then the bundled one
    private suspend fun resolveCoverFile(item: LandscapeItem): File? {
        // The remote branch prunes and resolves on the IO dispatcher, while the native branch
        // prunes on the calling main dispatcher before switching.
        if (!LandscapeInfo.Companion.isNative(item.landscapeId)) {
            return withContext(Dispatchers.IO) {
                deleteOldCoverFiles()
                getRemoteCoverFile(item)
            }
        }
        deleteOldCoverFiles()
        var file = withContext(Dispatchers.IO) { getHighResCoverFile(item) }
        // The bundled copy is tried only when the high-res download returned null.
        if (file == null) {
            file = withContext(Dispatchers.IO) { getBundledCoverFile(item) }
        }
        return file
    }

    private fun sendShareIntent(info: LandscapeInfo, coverUri: Uri?, url: String) {
        val title = Strings.localize("YoWindow Weather") + " | " + Strings.localize("Landscape")
        val infoName = info.manifest.name
        if (infoName == null) throw IllegalStateException("Required value was null.".toString())
        val subject = title + " | " + Strings.localize(infoName)
        // For a name N and URL U, this gives the localized 'Landscape "N" U', then a new line,
        // then the localized "#YoWindow Weather" tag.
        val text = "" + Strings.localize("Landscape") + " \"" + Strings.localize(infoName) + "\" " + url + "\n#" + Strings.localize("YoWindow Weather") + "\n"
        val html = ("\n            <a href=\"" + url + "\">" + Strings.localize("Landscape") + " \"" + Strings.localize(infoName) + "\"</a>\n#" + Strings.localize("YoWindow Weather") + "\n            <br/>\n            ").trimIndent()
        val intent = Intent().apply {
            action = Intent.ACTION_SEND
            putExtra(Intent.EXTRA_SUBJECT, subject)
            putExtra(Intent.EXTRA_TEXT, text)
            putExtra(Intent.EXTRA_HTML_TEXT, html)
            // Without a URI the intent carries only text and HTML bodies and no stream.
            if (coverUri != null) {
                // An image type is set whenever an image is attached; text/html is used only
                // without one.
                type = "image/jpeg"
                putExtra(Intent.EXTRA_STREAM, coverUri)
            } else {
                type = "text/html"
            }
            flags = flags or Intent.FLAG_ACTIVITY_NEW_TASK
        }
        val chooserIntent = Intent.createChooser(intent, Strings.localize("Share"))
        onShareIntentReady?.invoke(chooserIntent)
    }

    private fun deleteOldCoverFiles() {
        if (!getShareDirectory().exists()) return
        val files = getShareDirectory().listFiles()
        // The whole folder is emptied once it holds three or more files, cached covers included.
        // For example, two files stay, while three are all deleted and the next share recreates
        // its cover.
        if (files != null && files.size >= 3) {
            for (file in files) {
                file.delete()
            }
        }
    }

    private fun getRemoteCoverFile(item: LandscapeItem): File? {
        val shortId = LandscapeServer.parseShortId(item.landscapeId)
        // A cover already scaled on an earlier share is reused as is.
        val coverFile = File(getShareDirectory(), "${shortId}_cover.jpg")
        if (coverFile.exists()) return coverFile

        val info = LandscapeServer.getLandscapeDirForRemoteLandscape(item.landscapeId)
        val photoFile = File(File(info.path), "photo.jpg")
        if (!photoFile.exists()) return null

        // Decodes only the image bounds, so no pixel memory is allocated.
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(photoFile.absolutePath, options)

        val width = options.outWidth
        val height = options.outHeight

        // BitmapFactory reports -1 dimensions when it cannot read the file.
        if (width < 0 || height < 0) return null

        val targetHeight = 760
        // Photos at most 760 pixels high are shared directly from the landscape folder, unscaled
        // and not copied.
        if (height <= targetHeight) return photoFile

        // Keeps the aspect ratio. For example, a 2000x1520 photo becomes 760/1520*2000 = 1000
        // wide, giving 1000x760.
        val targetWidth = (targetHeight.toFloat() / height * width).roundToInt()
        // The offline policy keeps Picasso from making a network request for this local file.
        val creator = Picasso.get().load("file://" + photoFile.absolutePath)
            .networkPolicy(NetworkPolicy.OFFLINE, NetworkPolicy.OFFLINE)
            .resize(targetWidth, targetHeight)
        val bitmap = creator.getBitmapSync() ?: return null
        return if (saveBitmapAsJpeg(bitmap, coverFile)) coverFile else null
    }

    private fun getHighResCoverFile(item: LandscapeItem): File? {
        val shortId = NativeLandscapeIds.findShortId(item.landscapeId)
        val coverFile = File(getShareDirectory(), "${shortId}_cover.jpg")
        // Reuses a high-res cover saved by an earlier share.
        if (coverFile.exists()) return coverFile

        val coverUri = Lang.Companion.getCoverUrl(item)
        Log2.log("LandscapeCoverShareController", "prepareHighResCoverFile: uri=$coverUri")
        return if (downloadCoverToFile(coverUri, coverFile)) coverFile else null
    }

    private fun downloadCoverToFile(coverUri: String, coverFile: File): Boolean {
        val creator = Picasso.get().load(coverUri)
        // A null bitmap counts as a failed download, and nothing is written.
        val bitmap = creator.getBitmapSync() ?: return false
        val ok = saveBitmapAsJpeg(bitmap, coverFile)
        if (!ok) {
            Log2.log("LandscapeCoverShareController", "problem saving file ${coverFile.name}")
        }
        return ok
    }

    private fun getBundledCoverFile(item: LandscapeItem): File? {
        val shortId = NativeLandscapeIds.findShortId(item.landscapeId)
        // The asset is opened before the cache check, so a missing asset throws even when a cached
        // copy exists.
        val inputStream = context.assets.open("landscape/cover/${shortId}.jpg")
        // The "_lr" suffix keeps this copy apart from the high-res file name for the same id.
        val coverFile = File(getShareDirectory(), "${shortId}_cover_lr.jpg")
        if (coverFile.exists()) {
            inputStream.close()
            return coverFile
        }
        // use closes the asset stream whether the copy succeeds or throws.
        return if (inputStream.use { FileIo.saveToFile(it, getShareDirectory(), coverFile.name) }) {
            coverFile
        } else {
            Log2.log("LandscapeCoverShareController", "problem saving file ${coverFile.name}")
            null
        }
    }

    private fun saveBitmapAsJpeg(bitmap: Bitmap, coverFile: File): Boolean {
        // Creates the share folder, since FileIo writes into the file's parent.
        getShareDirectory().mkdirs()
        return ByteArrayOutputStream().use { outputStream ->
            val compressed = bitmap.compress(Bitmap.CompressFormat.JPEG, 60, outputStream).also { bitmap.recycle() }
            outputStream.flush()
            // A failed compression returns false without writing any file.
            if (!compressed) return@use false
            // The whole JPEG is buffered in memory and then written in one pass through FileIo.
            ByteArrayInputStream(outputStream.toByteArray()).use { inputStream ->
                FileIo.saveToFile(inputStream, coverFile.parentFile ?: throw IllegalStateException("Required value was null.".toString()), coverFile.name)
            }
        }
    }

    /**
     * Every cover this controller produces lives here, and deleteOldCoverFiles prunes it.
     */
    private fun getShareDirectory(): File = File(context.getExternalCacheDir(), "share")

    private fun getCoverLoader(): DynamicLinks = Services.dynamicLinks

    /**
     * Nulling the callbacks first means a job that is still finishing cannot report to a departed
     * owner.
     */
    fun release() {
        onError = null
        onLoadingChanged = null
        onShareIntentReady = null
        shareJob?.let {
            it.cancel()
            shareJob = null
        }
    }
}
