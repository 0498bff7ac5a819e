/*
 * Holds the shared palette and builds styled views in code: rounded bordered drawables and
 * full-width buttons. Sizes are given in dp and turned into pixels by dp, which both shape and
 * button call. A button layers a disabled-or-enabled state list of shapes under a ripple. Its
 * layout params assume a LinearLayout parent.
 */
package io.tortevia.mobility.bridge

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.graphics.drawable.StateListDrawable
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout

object PilotStyle {
    val ink = Color.rgb(24, 25, 28)
    val muted = Color.rgb(94, 98, 107)
    val orange = Color.rgb(204, 75, 10)
    val pale = Color.rgb(255, 244, 235)
    val line = Color.rgb(227, 229, 232)
    val bg = Color.rgb(245, 246, 248)
    val danger = Color.rgb(173, 44, 39)

    /**
     * Rounds to the nearest pixel; e.g. 52 dp at density 2.625 gives 136.5 + 0.5, which truncates
     * to 137.
     */
    fun dp(context: Context, n: Int): Int =
        (n * context.resources.displayMetrics.density + 0.5f).toInt()

    fun shape(
        context: Context,
        color: Int,
        border: Int = line,
        radius: Int = 18,
    ) = GradientDrawable().apply {
        setColor(color)
        cornerRadius = dp(context, radius).toFloat()
        // The border is 1 dp wide whatever the radius.
        setStroke(dp(context, 1), border)
    }

    fun button(
        context: Context,
        label: String,
        primary: Boolean = false,
        dangerButton: Boolean = false,
        action: () -> Unit,
    ) = Button(context).apply {
        text = label
        isAllCaps = false
        textSize = 15F
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        gravity = Gravity.CENTER
        minimumHeight = dp(context, 52)
        // Both the View minimum and the TextView minimum are set so the 52 dp floor holds.
        minHeight = dp(context, 52)
        setPadding(dp(context, 16), dp(context, 12), dp(context, 16), dp(context, 12))
        // Primary wins if both flags are set, so a primary danger button still gets white text.
        val text = if (primary) Color.WHITE else if (dangerButton) danger else ink
        // States match in order, so the not-enabled entry must come before the empty set, which
        // matches every state.
        setTextColor(
            ColorStateList(
                arrayOf(intArrayOf(-android.R.attr.state_enabled), intArrayOf()),
                intArrayOf(muted, text),
            ),
        )
        val selectors = StateListDrawable().apply {
            // Disabled buttons get a flat line-coloured fill and border, whether or not they are
            // primary.
            addState(
                intArrayOf(-android.R.attr.state_enabled),
                shape(context, line, line, 12),
            )
            addState(
                intArrayOf(),
                shape(
                    context,
                    if (primary) orange else Color.WHITE,
                    if (primary) orange else line,
                    12,
                ),
            )
        }
        // A black tint at alpha 24 of 255; with a null mask the ripple is bounded by the
        // selector's shapes.
        background = RippleDrawable(
            ColorStateList.valueOf(Color.argb(24, 0, 0, 0)),
            selectors,
            null,
        )
        // Removing the state animator and elevation drops the default press lift and shadow, so
        // the ripple is the only press feedback.
        stateListAnimator = null
        elevation = 0F
        layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        ).apply { topMargin = dp(context, 8) }
        setOnClickListener { action() }
    }
}
