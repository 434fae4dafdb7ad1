/*
 * Draws the app icon centred in its bounds with a blue quarter-circle arc around it that turns
 * while a ValueAnimator runs. The animator must have this drawable as an update listener:
 * onAnimationUpdate stores the fraction and invalidates, and draw turns that fraction into the
 * arc's start angle. The arc shows only while spinning is true.
 */
package widget

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable

/**
 * The app icon inside a turning arc. The arc lies between [innerRadius] and [outerRadius]; the
 * animator's fraction turns it while [spinning].
 */
class SpinnerDrawable(context: Context?, iconRes: Int) : Drawable(), ValueAnimator.AnimatorUpdateListener {
    private val icon: Drawable? = context?.getDrawable(iconRes)
    /**
     * Falls back to 96 when there is no icon or its width is not positive.
     */
    val size: Int = icon?.intrinsicWidth?.takeIf { it > 0 } ?: 96
    /**
     * With size 96 the ring runs from radius 48 to 96.
     */
    var innerRadius = size / 2
    var outerRadius = size
    var strokeWidth = 4
    var spinning = false
    var animator: ValueAnimator? = null
    private var fraction = 0f
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; color = Color.rgb(0x21, 0x96, 0xF3) }
    private val arc = RectF()

    fun updateGeometry(inner: Int, outer: Int, stroke: Int) {
        innerRadius = inner
        outerRadius = outer
        strokeWidth = stroke
        paint.strokeWidth = stroke.toFloat()
    }

    /**
     * Room for the full ring plus the stroke: 96 × 2 + 4 = 196 with the defaults.
     */
    override fun getIntrinsicWidth() = outerRadius * 2 + strokeWidth
    override fun getIntrinsicHeight() = outerRadius * 2 + strokeWidth

    override fun onAnimationUpdate(animation: ValueAnimator) {
        fraction = animation.animatedFraction
        invalidateSelf()
    }

    override fun draw(canvas: Canvas) {
        val cx = bounds.exactCenterX()
        val cy = bounds.exactCenterY()
        icon?.setBounds((cx - innerRadius).toInt(), (cy - innerRadius).toInt(), (cx + innerRadius).toInt(), (cy + innerRadius).toInt())
        icon?.draw(canvas)
        // The arc sits midway through the ring: radii 48 and 96 give 72.
        val r = (innerRadius + outerRadius) / 2f
        arc.set(cx - r, cy - r, cx + r, cy + r)
        // The stroke is clamped to the ring's thickness, at least 1 and at most strokeWidth:
        // thickness 48 with stroke 4 gives 4. This overrides the width set in updateGeometry.
        paint.strokeWidth = ((outerRadius - innerRadius).coerceAtLeast(1)).coerceAtMost(strokeWidth).toFloat()
        // A 90° sweep that starts at the top (-90°) and goes once round per animator cycle.
        if (spinning) canvas.drawArc(arc, fraction * 360f - 90f, 90f, false, paint)
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity() = PixelFormat.TRANSLUCENT
}
