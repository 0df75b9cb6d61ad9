/*
 * Draws a badge: a filled circle near the top-right of its bounds with a short count centred in
 * it. Colours and text size are read from resources once, at construction. setCount stores the
 * text, decides whether the badge shows and invalidates; draw then paints the circle and text, or
 * nothing.
 */
package app.res

import com.landeren.www.R
import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import kotlin.math.max

class BadgeDrawable(context: Context) : Drawable() {

    private val circlePaint: Paint

    private val textPaint: Paint

    init {
        val px = context.resources.getDimension(R.dimen.badge_text_size)
        circlePaint = Paint().apply {
            color = ContextCompat.getColor(context.applicationContext, R.color.badge_background)
            isAntiAlias = true
            style = Paint.Style.FILL
        }
        textPaint = Paint().apply {
            color = ContextCompat.getColor(context.applicationContext, R.color.badge_text)
            typeface = Typeface.DEFAULT
            textSize = px
            isAntiAlias = true
            textAlign = Paint.Align.CENTER
        }
    }

    private val textBounds = Rect()


    private var showBadge = false

    private var text = ""

    fun setCount(count: String) {
        this.text = count
        // The badge shows only for non-empty text that does not start with "0"; for example "0"
        // and "05" hide it, while "3" and "120" show it.
        showBadge = if (count.isNotEmpty()) {
            !count.startsWith("0", ignoreCase = true)
        } else
            false
        invalidateSelf()
    }

    override fun draw(canvas: Canvas) {
        if (!showBadge) return

        val badgeBounds = bounds
        val width = badgeBounds.right - badgeBounds.left
        val height = badgeBounds.bottom - badgeBounds.top
        // With integer division the radius ends as a quarter of the larger side: 48x48 bounds give
        // radius 12, cx = 48 - 12 - 1 + 5 = 40 and cy = 12 - 5 = 7, measured from the canvas
        // origin, not from bounds.left or bounds.top.
        var radius = max(width, height) / 2
        val padding = 5
        radius /= 2
        val cx = width - radius - 1f + padding
        val cy = 0 + radius - padding.toFloat()
        if (text.length <= 2) {
            canvas.drawCircle(cx, cy, radius + 5.5f, circlePaint)
        } else {
            canvas.drawCircle(cx, cy, radius + 6.5f, circlePaint)
        }
        // Bounds are measured on the stored text even when "99+" is drawn instead, and half their
        // height is added to cy to centre the glyphs vertically.
        textPaint.getTextBounds(text, 0, text.length, textBounds)
        val textHeight = (textBounds.bottom - textBounds.top).toFloat()
        val textY = cy + textHeight / 2f
        if (text.length > 2) {
            canvas.drawText("99+", cx, textY, textPaint)
        } else {
            canvas.drawText(text, cx, textY, textPaint)
        }
    }

    override fun setAlpha(alpha: Int) {
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {

    }

    override fun getOpacity() = PixelFormat.UNKNOWN
}
