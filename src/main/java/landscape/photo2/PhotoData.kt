/*
 * Holds the state of one landscape photo under edit: its landscape info and manifest, where it
 * came from (a source URI or another PhotoData), the document it is kept in, decode settings,
 * display flags and the photo and mask bitmaps. Instances come from the source constructors, from
 * a copy of another instance, from fromLandscape or from a Parcel; in debug builds each
 * constructor runs checkValid and throws on inconsistent data. Copies share bitmaps and landscape
 * info by reference, and bitmaps are never parceled, so a restored instance has null bitmaps and
 * isInvalid is true. recycleAll releases bitmaps here and down the sourceData chain.
 */
package landscape.photo2

import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import app.bridge.BuildFlags
import java.util.Locale
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeManifest

class PhotoData() : Parcelable {
    /**
     * Copied by the copy constructor and copyFrom and exposed through obroRio; not written to the
     * Parcel.
     */
    var maskBytes: ByteArray? = null

    @JvmField
    var landscapeInfo: LandscapeInfo? = null

    /**
     * Together with sourceData it decides hasSource, and so isNewLandscape and the new-landscape
     * case in checkValid.
     */
    var sourceUri: Uri? = null
        private set

    /**
     * Parceled inside a nested Bundle and recycled together with this instance by recycleAll.
     */
    @JvmField
    var sourceData: PhotoData? = null

    /**
     * Kept as a string so it can go through writeString; documentUri parses it again on every
     * read.
     */
    private var documentUriString: String? = null

    /**
     * copyFrom treats 0 in sampleSize, orientation and quality as unset and keeps the current
     * value.
     */
    @JvmField
    var sampleSize = 0

    @JvmField
    var orientation = 0

    @JvmField
    var quality = 0

    /**
     * Lets checkValid accept landscape info that has no local path; fromLandscape sets it.
     */
    var fresh = false

    var flipped = false

    @JvmField
    var mirrored = false

    var retained = true

    /**
     * writeToParcel skips both bitmaps, so after restoring from a Parcel they stay null until
     * loaded again.
     */
    @Transient
    @JvmField
    var photoBitmap: Bitmap? = null

    @Transient
    @JvmField
    var maskBitmap: Bitmap? = null

    var edited = false
    @Transient
    private var thumbnail: Bitmap? = null
    var showClock = true
    var showWeather = true
    private var locked = false

    /** Pixels of the saved photo per pixel of [photoBitmap]; the manifest's levels are in saved pixels. */
    @JvmField
    var scale = 1f

    /** The photo was just taken with the camera (not picked from the gallery). */
    @JvmField
    var isFromCamera = false

    /** The document the landscape is kept in, or the photo it is made from. */
    var uri: Uri?
        get() = documentUri ?: sourceUri
        set(value) {
            // Only the document URI changes; setting null makes the getter fall back to sourceUri.
            documentUriString = value?.toString()
        }

    /**
     * bitmap, photo and baseBitmap all return photoBitmap, and the next three return maskBitmap,
     * so recycling either bitmap affects every alias.
     */
    val bitmap: Bitmap? get() = photoBitmap
    val photo: Bitmap? get() = photoBitmap
    val baseBitmap: Bitmap? get() = photoBitmap
    val mask: Bitmap? get() = maskBitmap
    val existingMask: Bitmap? get() = maskBitmap
    val sourceBitmap: Bitmap? get() = maskBitmap

    /** The mask that the sky-mask server sent, null when there is none (a manual cut). */
    val obroRio: ByteArray? get() = maskBytes

    /** Made from a photo, not opened from a kept landscape. */
    fun isNewLandscape(): Boolean = hasSource()

    /** No photo to edit: never loaded, or its bitmap was recycled. */
    fun isInvalid(): Boolean = photoBitmap?.isRecycled ?: true

    /** Marks the photo data as edited, so leaving asks to keep or drop the change. */
    fun commit() {
        edited = true
    }

    /**
     * Starts a new landscape from a photo URI; in debug builds it throws only when info is null,
     * since a source URI counts as new.
     */
    constructor(info: LandscapeInfo?, uri: Uri?) : this() {
        landscapeInfo = info
        sourceUri = uri
        checkValid()
    }

    /**
     * Same as the URI form, with an earlier PhotoData as the source.
     */
    constructor(info: LandscapeInfo?, source: PhotoData?) : this() {
        landscapeInfo = info
        sourceData = source
        checkValid()
    }

    /**
     * Runs only in debug builds. Example: a Parcel written without a manifest leaves landscapeInfo
     * null, so restoring it throws here.
     */
    private fun checkValid() {
        if (!BuildFlags.debug) return
        val isNew = sourceUri != null || sourceData != null
        val hasLandscapeInfo = landscapeInfo != null
        // && binds tighter than ||, so this reads: no info, or else not fresh, no source and no
        // local path.
        if (!hasLandscapeInfo || !fresh && !isNew && landscapeInfo?.localPath == null) {
            val localPath = landscapeInfo?.localPath
            val status = String.format("isNew=%b, hasLandscapeInfo=%b, localPath=%s", isNew, hasLandscapeInfo, localPath)
            throw RuntimeException("PhotoData instance is invalid: $status")
        }
    }

    /**
     * Fields are assigned by reference, so both instances share bitmaps and landscape info and
     * recycling through one affects the other.
     */
    constructor(src: PhotoData?) : this() {
        if (src == null) {
            throw IllegalArgumentException("Can't call copy constructor on null reference!")
        }
        edited = src.edited
        documentUriString = src.documentUriString
        fresh = src.fresh
        sampleSize = src.sampleSize
        orientation = src.orientation
        quality = src.quality
        maskBitmap = src.maskBitmap
        photoBitmap = src.photoBitmap
        maskBytes = src.maskBytes
        landscapeInfo = src.landscapeInfo
        thumbnail = src.thumbnail
        sourceUri = src.sourceUri
        locked = src.locked
        showWeather = src.showWeather
        mirrored = src.mirrored
        sourceData = src.sourceData
        checkValid()
    }

    /**
     * Merges src into this. Flags, the document URI string, mask bytes and sourceData are always
     * overwritten, even with null, while ints, landscape info, bitmaps, thumbnail and source URI
     * are taken only when non-zero or non-null. Example: src.sampleSize 0 keeps a current
     * sampleSize of 4.
     */
    fun copyFrom(src: PhotoData) {
        edited = src.edited
        showClock = src.showClock
        retained = src.retained
        showWeather = src.showWeather
        if (src.sampleSize != 0) sampleSize = src.sampleSize
        if (src.quality != 0) quality = src.quality
        if (src.orientation != 0) orientation = src.orientation
        fresh = src.fresh
        documentUriString = src.documentUriString
        val li = src.landscapeInfo
        if (li != null) landscapeInfo = li
        val photoBitmap = src.photoBitmap
        if (photoBitmap != null) this.photoBitmap = photoBitmap
        maskBytes = src.maskBytes
        val maskBitmap = src.maskBitmap
        if (maskBitmap != null) this.maskBitmap = maskBitmap
        val thumbnail = src.thumbnail
        if (thumbnail != null) this.thumbnail = thumbnail
        val uri = src.sourceUri
        if (uri != null) sourceUri = uri
        sourceData = src.sourceData
        checkValid()
    }

    /**
     * Null when no document string is set; each read builds a new Uri.
     */
    val documentUri: Uri?
        get() = documentUriString?.let { Uri.parse(it) }

    /**
     * 0 says the Parcel holds no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    fun hasSource(): Boolean {
        return sourceUri != null || sourceData != null
    }

    /**
     * A missing bitmap counts as recycled, so an instance without bitmaps returns true.
     */
    fun bitmapsRecycled(): Boolean {
        return (maskBitmap?.isRecycled ?: true) && (photoBitmap?.isRecycled ?: true)
    }

    fun recycleAll() {
        recyclePhoto()
        recycleMask()
        sourceData?.recycleAll()
    }

    fun recycleMask() {
        maskBitmap?.recycle()
        // Dropping the reference makes later reads see null instead of a recycled bitmap.
        maskBitmap = null
    }

    /**
     * Recycles photo bitmap
     */
    fun recyclePhoto() {
        photoBitmap?.recycle()
        photoBitmap = null
    }

    /**
     * Same effect as setting uri to a non-null value.
     */
    fun setDocumentUri(documentUri: Uri) {
        documentUriString = documentUri.toString()
    }

    override fun toString(): String {
        val wantSky = landscapeInfo?.defaultView?.manifest?.wantSky ?: false
        // The isNew slot prints hasSource(), and the landscapeInfo slot prints only whether info
        // is present.
        return String.format(Locale.US, "%s: [sourcePhotoUri=%s, orientation=%d, landscapeInfo=%s, sampleSize=%d, isNew=%b, wantSky=%b, photo=%b, mask=%s]",
            super.toString(), sourceUri, orientation, landscapeInfo != null, sampleSize,
            hasSource(), wantSky, photoBitmap,
            maskBitmap)
    }

    /**
     * Write order must match the Parcel constructor exactly; landscape info goes out only as its
     * local path plus the serialized manifest.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(if (edited) 1 else 0)
        dest.writeInt(if (showClock) 1 else 0)
        dest.writeInt(if (retained) 1 else 0)
        dest.writeInt(if (showWeather) 1 else 0)
        dest.writeInt(sampleSize)
        dest.writeInt(orientation)
        dest.writeInt(quality)
        dest.writeInt(if (fresh) 1 else 0)
        dest.writeString(documentUriString)
        dest.writeString(landscapeInfo?.localPath)
        dest.writeString(landscapeInfo?.manifest?.serializeToString())

        dest.writeParcelable(sourceUri, 0)
        dest.writeInt(if (flipped) 1 else 0)
        dest.writeInt(if (mirrored) 1 else 0)

        val bundle = Bundle()
        val srcData = sourceData
        if (srcData != null) {
            // The key must match the one the Parcel constructor looks for.
            bundle.putParcelable("sourceLandscape", srcData)
        }

        dest.writeBundle(bundle)
    }

    /**
     * Reads fields in the order writeToParcel wrote them.
     */
    constructor(source: Parcel) : this() {
        edited = source.readInt() == 1
        showClock = source.readInt() == 1
        retained = source.readInt() == 1
        showWeather = source.readInt() == 1
        sampleSize = source.readInt()
        orientation = source.readInt()
        quality = source.readInt()
        fresh = source.readInt() == 1
        documentUriString = source.readString()

        val localPath = source.readString()
        val manifestData = source.readString()
        // Info is rebuilt only when a manifest was written; without one landscapeInfo stays null.
        if (manifestData != null) {
            val infoId = if (localPath == null)  {
                // Without a local path the id falls back to the document URI
                // or to a placeholder string instead of null.
                documentUriString ?: "#temp"
            } else {
                "file://$localPath"
            }
            val li = LandscapeInfo(infoId)
            val lm = LandscapeManifest()
            lm.deserialize(manifestData)
            li.manifest = lm
            // The local path is kept on the rebuilt info only when no document URI was parceled.
            if (documentUriString == null) {
                li.localPath = localPath
            }
            landscapeInfo = li
        }

        sourceUri = source.readParcelable(PhotoData::class.java.classLoader)
        flipped = source.readInt() == 1
        mirrored = source.readInt() == 1

        // The class loader lets the nested PhotoData in the bundle be unparceled.
        val bundle = source.readBundle(PhotoData::class.java.classLoader)

        if (bundle != null && bundle.containsKey("sourceLandscape")) {
            sourceData = bundle.getParcelable<PhotoData>("sourceLandscape")
        }

        checkValid()
    }

    /**
     * Acts as the Parcelable CREATOR and also hosts the fromLandscape factory.
     */
    companion object CREATOR : Parcelable.Creator<PhotoData> {
        @JvmStatic
        fun fromLandscape(landscapeInfo: LandscapeInfo): PhotoData {
            val data = PhotoData()
            data.landscapeInfo = landscapeInfo
            data.fresh = true
            val uri = Uri.parse(landscapeInfo.id)
            data.setDocumentUri(uri)
            return data
        }

        override fun createFromParcel(parcel: Parcel): PhotoData {
            return PhotoData(parcel)
        }

        override fun newArray(size: Int): Array<PhotoData?> {
            return arrayOfNulls(size)
        }
    }
}
