/*
 * Draws a photo scaled into the view and lets the user drag a horizontal horizon line over it.
 * updateMatrix builds photoToView from the photo and view sizes, along with its inverse
 * viewToPhoto. It runs from setPhoto and onSizeChanged and does nothing until a photo is set.
 * horizonLevel is kept in photo coordinates: onTouchEvent maps the finger's view y to photo y, and
 * onDraw maps it back through toViewY to place the thumb and shade everything below it. The
 * listener gets uncommitted values while dragging and a committed one on ACTION_UP; a level of -1
 * turns off both drawing of the line and touch handling.
 */
package yo.skyeraser.ui.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Insets
import android.graphics.LightingColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

import androidx.core.content.ContextCompat

import geometry.MatrixFitting

import app.log.SkyLog

import math.FloatRounding

import yo.app.R

class PreviewPhotoView(context: Context, attrs: AttributeSet) : View(context, attrs) {

    interface HorizonLevelListener {
        fun onHorizonLevelChanged(value: Float, commit: Boolean)
    }

    /**
     * Photo-space y of the horizon, where -1 means none. The setter calls the listener with
     * commit=false only when the value differs, but it invalidates every time.
     */
    var horizonLevel: Float = -1f
        set(value) {
            val hasChanged = value != field
            field = value
            if (hasChanged) {
                horizonLevelListener?.onHorizonLevelChanged(field, false)
            }
            invalidate()
        }
    var horizonLevelListener: HorizonLevelListener? = null
    /**
     * updateMatrix replaces this object instead of changing it, so a reference taken earlier keeps
     * the old mapping.
     */
    var photoToView: Matrix = Matrix()
        private set
    private var viewToPhoto: Matrix = Matrix()
    /**
     * The photo's bounds mapped into view coordinates; its top limits how high the horizon can be
     * dragged.
     */
    var photoRect: RectF = RectF(0f, 0f, 0f, 0f)
        private set
    /** Touches within the left or right inset are ignored. */
    var insets: Insets? = null

    private lateinit var fillAreaPaint: Paint
    private lateinit var photoPaint: Paint
    private lateinit var thumbDrawable: Drawable

    var photo: Bitmap? = null
        private set
    /**
     * View-space y the thumb centre can't be dragged above. It is the threshold plus half the
     * thumb height, so the thumb's top edge stays at or below the threshold.
     */
    private var maxHorizonThreshold = 0
    private var dragging = false
    /**
     * This class only ever sets this to true, on the first drag step that changes the level.
     */
    var horizonLevelChanged = false
    var horizontalPadding = 0
    var inCropMode = false
    /**
     * Scratch x,y pair reused by toViewY and onTouchEvent for mapPoints.
     */
    private val pointBuffer = FloatArray(2)

    init {
        initResources()
    }

    private fun initResources() {
        fillAreaPaint = Paint().apply {
            style = Paint.Style.FILL
            setColor(ContextCompat.getColor(context, R.color.sky_eraser_horizon_fill))
            xfermode = PorterDuffXfermode(PorterDuff.Mode.MULTIPLY)
        }

        photoPaint = Paint().apply {
            isAntiAlias = true
        }

        // If the drawable can't be loaded, the method returns here and maxHorizonThreshold keeps
        // 0.
        thumbDrawable = ContextCompat.getDrawable(context, R.drawable.horizon_bubble) ?: return
        val maxThreshold = context.resources.getDimensionPixelSize(R.dimen.preview_horizon_level_threshold)
        maxHorizonThreshold = maxThreshold + (thumbDrawable.intrinsicHeight / 2)
    }

    private fun isInInsetsArea(event: MotionEvent): Boolean {
        insets ?: return false
        val insets = insets!!
        // Only applies on API 29 (Q) and newer. A touch counts when its rounded screen x lies at
        // or within insets.left of the left edge, or at or within insets.right of width.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
            && (FloatRounding.roundToPixel(event.rawX) <= insets.left
                || FloatRounding.roundToPixel(event.rawX) >= width - insets.right)
    }

    private fun updateMatrix() {
        SkyLog.info(TAG, "reconfigure")
        val photo = this.photo ?: run {
            SkyLog.info(TAG, "reconfigure: photo NOT set yet")
            return
        }
        photoToView = Matrix()
        // Photos wider than tall use fitLandscape; square and portrait photos use fitPortrait.
        if (photo.width > photo.height) {
            MatrixFitting.fitLandscape(
                photo.width,
                photo.height,
                Rect(0, 0, width, height),
                photoToView
            )
        } else {
            MatrixFitting.fitPortrait(
                photo.width,
                photo.height,
                Rect(0, 0, width, height),
                photoToView
            )
        }
        photoRect = RectF(0f, 0f, photo.width.toFloat(), photo.height.toFloat())
        photoToView.mapRect(photoRect)
        viewToPhoto = Matrix()
        // The inverse turns touch positions back into photo coordinates.
        photoToView.invert(viewToPhoto)
    }

    val isHorizonLevelChanged: Boolean
        get() = horizonLevelChanged

    fun clearPhoto() {
        photo = null
    }

    val thumbSize: Int
        get() = thumbDrawable.intrinsicHeight

    val thumbVerticalPosition: Float
        get() = toViewY(horizonLevel)

    /**
     * Returns the larger of photoRect.top and maxHorizonThreshold. For example, a top of 120 and a
     * threshold of 80 give 120.
     */
    private fun getMaxHorizonPosition(): Float {
        val maxHorizon = maxHorizonThreshold
        val rectMaxHorizon = photoRect.top
        return if (rectMaxHorizon > maxHorizon) rectMaxHorizon else maxHorizon.toFloat()
    }

    fun toViewY(position: Float): Float {
        val photo = photo ?: return 0f
        // x is fixed at the photo's horizontal centre, and only the mapped y is returned. With no
        // photo the result is 0.
        pointBuffer[0] = (photo.width / 2).toFloat()
        pointBuffer[1] = position
        photoToView.mapPoints(pointBuffer)
        return pointBuffer[1]
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawColor(Color.TRANSPARENT)
        val photo = this.photo ?: return
        canvas.save()
        canvas.concat(photoToView)
        canvas.drawBitmap(photo, 0f, 0f, photoPaint)
        canvas.restore()
        // The photo is drawn even with no horizon; only the shading and the thumb depend on it.
        if (horizonLevel == -1f) return
        val thumbVerticalPosition = this.thumbVerticalPosition.toInt()
        // A MULTIPLY fill from the horizon line to the bottom darkens the area below the horizon.
        canvas.drawRect(
            0f, thumbVerticalPosition.toFloat(),
            width.toFloat(), height.toFloat(), fillAreaPaint
        )
        val thumbHeight = thumbDrawable.intrinsicHeight
        val thumbWidth = thumbDrawable.intrinsicWidth
        // The thumb is centred horizontally in the view and vertically on the horizon line.
        val thumbLeft = (width - thumbWidth) / 2
        thumbDrawable.setBounds(
            thumbLeft, thumbVerticalPosition - thumbHeight / 2,
            (width + thumbWidth) / 2, thumbVerticalPosition + thumbHeight / 2
        )
        thumbDrawable.draw(canvas)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        SkyLog.info(TAG, "onSizeChanged: w=%d, h=%d", w, h)
        updateMatrix()
        // The new matrix moves the same photo-space level to a new view y, so the listener is told
        // again, uncommitted.
        horizonLevelListener?.onHorizonLevelChanged(horizonLevel, false)
        previewChanged?.invoke()
        invalidate()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Returning false here leaves the event for other handlers.
        if (horizonLevel == -1f) return false
        if (isInInsetsArea(event)) return false

        if (event.action == MotionEvent.ACTION_MOVE || event.action == MotionEvent.ACTION_DOWN) {
            dragging = true
            var verticalPosition = event.y
            // The clamps run in order. A y at or above the max horizon snaps to it; otherwise y is
            // kept within 0..height. For example, with height 1000 and max 120, y 50 becomes 120
            // and y 1200 becomes 1000.
            val maxHorizon = getMaxHorizonPosition()
            if (maxHorizon != -1f && event.y <= maxHorizon) {
                verticalPosition = maxHorizon
            } else if (event.y < 0) {
                verticalPosition = 0f
            } else if (event.y >= height) {
                verticalPosition = height.toFloat()
            }
            val rectTopLimit = photoRect.top
            if (verticalPosition < rectTopLimit) {
                verticalPosition = rectTopLimit
            }
            // Convert the view position back to photo coordinates
            pointBuffer[0] = width / 2f
            pointBuffer[1] = verticalPosition
            viewToPhoto.mapPoints(pointBuffer)
            val value: Float = pointBuffer[1]
            if (value != horizonLevel && !horizonLevelChanged) {
                horizonLevelChanged = true
            }
            // Goes through the setter, which sends an uncommitted update if the value changed.
            horizonLevel = value
            invalidate()
            return true
        }
        if (event.action == MotionEvent.ACTION_UP) {
            SkyLog.info(TAG, "onTouchEvent: myHorizonLevel=%f", horizonLevel)
            if (dragging) {
                // The self-assignment passes through the setter. The value is unchanged, so only
                // invalidate runs before the committed callback.
                horizonLevel = horizonLevel
                horizonLevelListener?.onHorizonLevelChanged(horizonLevel, true)
            }
            return true
        }
        return false
    }

    fun setColorFilter(filter: LightingColorFilter) {
        photoPaint.colorFilter = filter
        invalidate()
    }

    fun setMaxHorizonThreshold(threshold: Int) {
        // Same rule as initResources: the threshold plus half the thumb height.
        maxHorizonThreshold = threshold + thumbDrawable.intrinsicHeight / 2
        invalidate()
    }

    fun setPhoto(photo: Bitmap) {
        SkyLog.info(TAG, "setPhoto: w=%d, h=%d", photo.width, photo.height)
        // Identity check: setting the same Bitmap object again rebuilds the matrix but doesn't
        // fire previewChanged.
        val photoChanged: Boolean = this.photo !== photo
        this.photo = photo
        updateMatrix()
        invalidate()
        // previewChanged is also skipped while the view has no width; onSizeChanged fires it once
        // the view is sized.
        if (!photoChanged || width == 0) return
        previewChanged?.invoke()
    }

    var previewChanged: (() -> Unit)? = null

    companion object {
        private const val TAG = "PreviewPhotoView"
    }
}
