/*
 * Draws one of five small control glyphs on a 24×24 design grid, scaled into whatever bounds the
 * drawable is given, in one tint colour. Pause and play are filled shapes, back and refresh are
 * round-capped strokes, and help is a bold centred question mark.
 */
package com.quarilia.protect.android

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.Drawable

internal class PortalControlIcon(private val icon: Kind, private val tint: Int, private val size: Int) : Drawable() {
    enum class Kind { PAUSE, PLAY, HELP, BACK, REFRESH }
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = tint }
    override fun draw(canvas: Canvas) {
        canvas.save(); canvas.translate(bounds.left.toFloat(), bounds.top.toFloat())
        // Each axis is scaled separately, so non-square bounds stretch the glyph; 48×48 bounds
        // scale by 2.
        canvas.scale(bounds.width() / 24f, bounds.height() / 24f); paint.color = (tint and 0xFFFFFF) or (paint.alpha shl 24)
        when (icon) {
            Kind.PAUSE -> { canvas.drawRect(5f, 4f, 10f, 20f, paint); canvas.drawRect(14f, 4f, 19f, 20f, paint) }
            Kind.PLAY -> canvas.drawPath(Path().apply { moveTo(7f, 4f); lineTo(7f, 20f); lineTo(21f, 12f); close() }, paint)
            Kind.BACK -> {
                // Stroke settings stay on the paint after drawing; an instance's kind never
                // changes, so every draw reapplies the same values.
                paint.style = Paint.Style.STROKE; paint.strokeWidth = 2f; paint.strokeCap = Paint.Cap.ROUND; paint.strokeJoin = Paint.Join.ROUND
                canvas.drawPath(Path().apply { moveTo(12f, 5f); lineTo(5f, 12f); lineTo(12f, 19f); moveTo(5f, 12f); lineTo(20f, 12f) }, paint)
            }
            Kind.REFRESH -> {
                paint.style = Paint.Style.STROKE; paint.strokeWidth = 2f; paint.strokeCap = Paint.Cap.ROUND; paint.strokeJoin = Paint.Join.ROUND
                // The arcs cover 215°–360° and 35°–180° around (12,12) radius 8, ending at (20,12)
                // and (4,12), where the next path's arrowhead corners sit, leaving a 35° gap after
                // each.
                canvas.drawArc(RectF(4f, 4f, 20f, 20f), 215f, 145f, false, paint); canvas.drawArc(RectF(4f, 4f, 20f, 20f), 35f, 145f, false, paint)
                canvas.drawPath(Path().apply { moveTo(20f, 6f); lineTo(20f, 12f); lineTo(14f, 12f); moveTo(4f, 18f); lineTo(4f, 12f); lineTo(10f, 12f) }, paint)
            }
            Kind.HELP -> {
                paint.typeface = Typeface.DEFAULT_BOLD; paint.textSize = 20f; paint.textAlign = Paint.Align.CENTER
                // Ascent is negative, so subtracting half of ascent plus descent moves the
                // baseline down and centres the glyph's font box on y = 12.
                val m = paint.fontMetrics; canvas.drawText("?", 12f, 12f - ((m.ascent + m.descent) / 2f), paint)
            }
        }
        canvas.restore()
    }
    /**
     * Width and height return the same value, so the intrinsic size is square.
     */
    override fun getIntrinsicWidth(): Int = size
    override fun getIntrinsicHeight(): Int = size
    override fun setAlpha(alpha: Int) { paint.alpha = alpha; invalidateSelf() }
    override fun setColorFilter(colorFilter: ColorFilter?) { paint.colorFilter = colorFilter; invalidateSelf() }
    @Deprecated("Deprecated in Java") override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
