/*
 * Draws a line icon on a pale rounded tile, choosing the glyph from the kind string, with no image
 * resources. Drawing uses a 36-unit square scaled to the view's size, and glyphs sit in a 24-unit
 * box offset by 6 units. A single Paint is switched between fill for the tile and stroke for the
 * glyph inside onDraw. Any kind not matched falls back to a circled pulse trace.
 */
package io.tortevia.mobility.bridge

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.view.View

/**
 * The extra kind argument means the view has no standard XML-inflation constructor, so that lint
 * check is suppressed.
 */
@SuppressLint("ViewConstructor")
class PilotIcon(context: Context, private val kind: String) : View(context) {
    private val pen = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = PilotStyle.orange
        // The width is in icon units, so the scale in onDraw scales strokes along with the shapes.
        strokeWidth = 1.7f
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }

    init {
        // The icon is hidden from accessibility services.
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    override fun onDraw(c: Canvas) {
        super.onDraw(c)
        c.save()
        // X and Y scale separately, so a non-square view stretches the icon.
        c.scale(width / 36f, height / 36f)
        c.drawColor(Color.TRANSPARENT)
        // The shared pen is changed for the tile fill and set back to the orange stroke before the
        // glyphs; a new kind that draws fills must restore it the same way.
        pen.style = Paint.Style.FILL
        pen.color = PilotStyle.pale
        c.drawRoundRect(0f, 0f, 36f, 36f, 10f, 10f, pen)
        pen.style = Paint.Style.STROKE
        pen.color = PilotStyle.orange
        c.translate(6f, 6f)
        when (kind) {
            "watch" -> {
                c.drawRoundRect(6f, 6f, 18f, 18f, 3f, 3f, pen)
                c.drawLine(9f, 2f, 15f, 2f, pen)
                c.drawLine(9f, 22f, 15f, 22f, pen)
                c.drawLine(8f, 2f, 8f, 6f, pen)
                c.drawLine(16f, 2f, 16f, 6f, pen)
                c.drawLine(8f, 18f, 8f, 22f, pen)
                c.drawLine(16f, 18f, 16f, 22f, pen)
                pulse(c)
            }
            "shield" -> {
                val p = Path()
                p.moveTo(12f, 2f)
                p.lineTo(21f, 6f)
                p.lineTo(20f, 14f)
                p.quadTo(18f, 20f, 12f, 23f)
                p.quadTo(6f, 20f, 4f, 14f)
                p.lineTo(3f, 6f)
                p.close()
                c.drawPath(p, pen)
                c.drawLine(8f, 12f, 11f, 15f, pen)
                c.drawLine(11f, 15f, 17f, 9f, pen)
            }
            "phone" -> {
                c.drawRoundRect(6f, 2f, 18f, 22f, 3f, 3f, pen)
                c.drawLine(10f, 5f, 14f, 5f, pen)
                c.drawLine(11f, 19f, 13f, 19f, pen)
            }
            "history" -> {
                c.drawRoundRect(3f, 5f, 21f, 22f, 3f, 3f, pen)
                c.drawLine(3f, 10f, 21f, 10f, pen)
                c.drawLine(8f, 2f, 8f, 7f, pen)
                c.drawLine(16f, 2f, 16f, 7f, pen)
                c.drawLine(8f, 15f, 10f, 15f, pen)
                c.drawLine(14f, 15f, 16f, 15f, pen)
            }
            else -> {
                c.drawCircle(12f, 12f, 10f, pen)
                pulse(c)
            }
        }
        // Undoes the scale and translation so they do not carry into later drawing on this canvas.
        c.restore()
    }

    /**
     * Heart-rate trace centred at y 12 in the glyph box, drawn inside both the watch face and the
     * fallback circle.
     */
    private fun pulse(c: Canvas) {
        val p = Path()
        p.moveTo(7f, 12f)
        p.lineTo(10f, 12f)
        p.lineTo(12f, 8f)
        p.lineTo(14f, 16f)
        p.lineTo(16f, 12f)
        p.lineTo(18f, 12f)
        c.drawPath(p, pen)
    }
}
