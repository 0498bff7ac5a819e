/*
 * Builds a single-screen layout for an Activity in code. It has a white header with an optional
 * back arrow, a logo and a badge, then a thin divider, then a scrolling column named content that
 * fills the rest. Callers fill content, or cards nested in it, through the helper methods; each
 * helper creates a view, styles it and appends it to the given parent. Callers then call show() to
 * attach root to the window. A listener on root pads it by system bar, cutout and keyboard insets,
 * so content stays clear of them once init turns on edge-to-edge drawing.
 */
package io.tortevia.mobility.bridge

import android.app.Activity
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

class PilotUi(val activity: Activity, back: Boolean = false) {
    /**
     * Column that helpers use when no other parent is given. It sits inside the scroll view
     * through a centering wrapper, so its width is capped on wide screens.
     */
    val content = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(20), dp(24), dp(20), dp(24))
    }
    /**
     * Outer container handed to setContentView. The insets listener overwrites its padding, so
     * fixed padding set on it would be lost.
     */
    val root = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundColor(PilotStyle.bg)
    }
    /**
     * isFillViewport stretches the child to at least the visible height. clipToPadding false lets
     * children draw into the padding area.
     */
    private val scroll = ScrollView(activity).apply {
        isFillViewport = true
        clipToPadding = false
    }

    init {
        // Turning off decor fitting makes the window draw behind the status and navigation bars,
        // which is why root needs the insets listener below.
        WindowCompat.setDecorFitsSystemWindows(activity.window, false)
        // FLAG_SECURE keeps the window out of screenshots and screen recordings and off non-secure
        // displays.
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)

        val header = LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(20), dp(10), dp(20), dp(10))
            setBackgroundColor(Color.WHITE)
        }
        // With back set, a 48 dp button drawn as a left arrow goes first in the header, and
        // tapping it finishes the activity.
        if (back) {
            header.addView(ImageButton(activity).apply {
                contentDescription = "Geri"
                background = PilotStyle.shape(activity, Color.WHITE, Color.WHITE, 12)
                setImageDrawable(
                    object : Drawable() {
                        private val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                            color = PilotStyle.ink
                            strokeWidth = dp(2).toFloat()
                            style = Paint.Style.STROKE
                            strokeCap = Paint.Cap.ROUND
                            strokeJoin = Paint.Join.ROUND
                        }
                        // Draws a left-pointing arrow from three strokes that meet at (cx - s,
                        // cy). With bounds centered at (24, 24) and s = 14 px, the shaft runs from
                        // x 38 to x 10, and the head lines rise to (24, 10) and fall to (24, 38).
                        override fun draw(c: Canvas) {
                            val cx = bounds.exactCenterX()
                            val cy = bounds.exactCenterY()
                            val s = dp(7).toFloat()
                            c.drawLine(cx + s, cy, cx - s, cy, p)
                            c.drawLine(cx - s, cy, cx, cy - s, p)
                            c.drawLine(cx - s, cy, cx, cy + s, p)
                        }
                        // Alpha and color filter are set on the one shared paint, so they apply to
                        // all three strokes.
                        override fun setAlpha(alpha: Int) { p.alpha = alpha }
                        override fun setColorFilter(cf: ColorFilter?) { p.colorFilter = cf }
                        @Deprecated("Deprecated in Java")
                        override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
                    },
                )
                layoutParams = LinearLayout.LayoutParams(dp(48), dp(48)).apply { marginEnd = dp(8) }
                setOnClickListener { activity.finish() }
            })
        }
        header.addView(ImageView(activity).apply {
            setImageResource(R.drawable.tortevia_logo)
            contentDescription = "Tortevia Ready Driver"
            scaleType = ImageView.ScaleType.FIT_START
            adjustViewBounds = true
            // Zero width with weight 1 lets the logo take whatever header width is left after the
            // back button and the badge.
            layoutParams = LinearLayout.LayoutParams(0, dp(44), 1f)
        })
        header.addView(TextView(activity).apply {
            text = "PİLOT"
            textSize = 10f
            letterSpacing = 0.12f
            setTextColor(PilotStyle.orange)
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            setPadding(dp(10), dp(7), dp(10), dp(7))
            background = PilotStyle.shape(activity, PilotStyle.pale, PilotStyle.pale, 8)
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                marginStart = dp(12)
            }
        })
        root.addView(header)
        // Divider 1 dp high between the header and the scrolling area.
        root.addView(View(activity).apply { setBackgroundColor(PilotStyle.line) }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1)))

        // Geniş ekranlarda içerik sütunu 640 dp ile sınırlanır ve ortalanır
        val columnWidth = if (activity.resources.configuration.screenWidthDp > 640) dp(640) else ViewGroup.LayoutParams.MATCH_PARENT
        // A ScrollView takes only one direct child, so this FrameLayout holds content and centers
        // it with gravity. On an 800 dp wide screen content is 640 dp with 80 dp on each side; at
        // 640 dp or less it matches the parent.
        val wrapper = FrameLayout(activity).apply {
            addView(content, FrameLayout.LayoutParams(columnWidth, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.CENTER_HORIZONTAL))
        }

        scroll.addView(wrapper)
        // Height 0 with weight 1 gives the scroll view all the vertical space left below the
        // header and divider.
        root.addView(scroll, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        // Bottom padding takes the larger of the bars' inset and the keyboard's. With a 300 px
        // keyboard over a 48 px navigation bar it becomes 300 px, so the scroll area shrinks above
        // the keyboard instead of being covered. Insets are returned unchanged so children still
        // receive them.
        ViewCompat.setOnApplyWindowInsetsListener(root) { view, insets ->
            val bars = insets.getInsets(
                WindowInsetsCompat.Type.systemBars() or
                    WindowInsetsCompat.Type.displayCutout(),
            )
            val keyboard = insets.getInsets(WindowInsetsCompat.Type.ime())
            view.setPadding(bars.left, bars.top, bars.right, maxOf(bars.bottom, keyboard.bottom))
            insets
        }
    }

    /**
     * Converts dp to pixels through PilotStyle for this activity. Every size in this class goes
     * through it.
     */
    fun dp(n: Int) = PilotStyle.dp(activity, n)

    /**
     * Call after the screen is filled. Light bar appearance gives dark system icons to suit the
     * white header, and requestApplyInsets makes the insets listener run for the newly attached
     * root.
     */
    fun show() {
        activity.setContentView(root)
        WindowCompat.getInsetsController(activity.window, root).apply {
            isAppearanceLightStatusBars = true
            isAppearanceLightNavigationBars = true
        }
        ViewCompat.requestApplyInsets(root)
    }

    /**
     * Posting defers the work until after layout, so a view that was just added or made visible
     * has a real position. Its rectangle is converted to scroll coordinates, and the scroll stops
     * 16 dp above its top. The result is clamped at 0, so a view near the top never gives a
     * negative scroll.
     */
    fun reveal(view: View) {
        scroll.post {
            val rectangle = Rect()
            view.getDrawingRect(rectangle)
            scroll.offsetDescendantRectToMyCoords(view, rectangle)
            scroll.smoothScrollTo(0, (rectangle.top - dp(16)).coerceAtLeast(0))
        }
    }

    /**
     * Each TextView is appended to parent at once and returned so callers can adjust it. The
     * default bottom margin is 8 dp.
     */
    fun text(parent: LinearLayout, label: String, size: Float = 14f, color: Int = PilotStyle.muted, bold: Boolean = false): TextView =
        TextView(activity).apply {
            text = label
            textSize = size
            setTextColor(color)
            // Removing font padding and adding 3 dp of line spacing leaves spacing under the
            // control of margins and padding rather than the font.
            includeFontPadding = false
            typeface = Typeface.create(if (bold) "sans-serif-medium" else "sans-serif", Typeface.NORMAL)
            setLineSpacing(dp(3).toFloat(), 1f)
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = dp(8) }
            parent.addView(this)
        }

    /**
     * Same as text() at 10 sp, bold, with wider letter spacing.
     */
    fun eyebrow(parent: LinearLayout, label: String) = text(parent, label, 10f, PilotStyle.muted, true).also { it.letterSpacing = 0.14f }

    /**
     * Always writes into content. The description's margin is raised from 8 to 24 dp to separate
     * the heading block from what follows.
     */
    fun title(label: String, description: String) {
        text(content, label, 29f, PilotStyle.ink, true)
        (text(content, description, 14f).layoutParams as LinearLayout.LayoutParams).bottomMargin = dp(24)
    }

    /**
     * Returns the new card so callers can pass it as parent to other helpers. Tinted cards get the
     * pale fill with a peach border instead of white with the line color.
     */
    fun card(parent: LinearLayout = content, tinted: Boolean = false): LinearLayout = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(20), dp(20), dp(20), dp(20))
        background = PilotStyle.shape(activity, if (tinted) PilotStyle.pale else Color.WHITE, if (tinted) Color.rgb(246, 217, 196) else PilotStyle.line, 20)
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = dp(16) }
        parent.addView(this)
    }

    /**
     * Row of a 36 dp PilotIcon and a text column that takes the remaining width. The detail line
     * is added only when detail is not null.
     */
    fun section(parent: LinearLayout, icon: String, label: String, detail: String? = null) {
        parent.addView(LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(PilotIcon(activity, icon), LinearLayout.LayoutParams(dp(36), dp(36)).apply { marginEnd = dp(12) })
            addView(LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                text(this, label, 18f, PilotStyle.ink, true)
                detail?.let { text(this, it, 12f) }
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = dp(8) })
    }

    /**
     * Appends the button built by PilotStyle to parent and returns it.
     */
    fun button(parent: LinearLayout, label: String, primary: Boolean = false, danger: Boolean = false, action: () -> Unit): Button =
        PilotStyle.button(activity, label, primary, danger, action).also(parent::addView)

    fun check(parent: LinearLayout, label: String): CheckBox = CheckBox(activity).apply {
        text = label
        textSize = 14f
        setTextColor(PilotStyle.ink)
        setPadding(dp(2), dp(10), dp(4), dp(10))
        // The 48 dp minimum height keeps the touch target at least that tall.
        minHeight = dp(48)
        buttonTintList = ColorStateList.valueOf(PilotStyle.orange)
        // With saving disabled, the checked state is not restored automatically when the activity
        // is recreated.
        isSaveEnabled = false
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        parent.addView(this)
    }

    /**
     * Single-line code entry. The length filter stops input at 24 characters, suggestions are off,
     * autofill is told to skip the field, and the text is not restored after recreation.
     */
    fun field(parent: LinearLayout): EditText = EditText(activity).apply {
        hint = "24 karakterlik eşleme kodu"
        textSize = 14f
        isSingleLine = true
        isSaveEnabled = false
        importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO
        setTextColor(PilotStyle.ink)
        setHintTextColor(PilotStyle.muted)
        setPadding(dp(14), dp(16), dp(14), dp(16))
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        filters = arrayOf<InputFilter>(InputFilter.LengthFilter(24))
        background = PilotStyle.shape(activity, PilotStyle.bg, PilotStyle.line, 12)
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(8); bottomMargin = dp(8) }
        parent.addView(this)
    }

    /**
     * The body starts GONE. The listener set on the returned button flips the body's visibility
     * and swaps the trailing sign between + and −, so the label shows whether the body is open.
     * details is added after the button, so it appears below it.
     */
    fun disclosure(parent: LinearLayout, label: String, body: String) {
        val details = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; visibility = View.GONE }
        val button = button(parent, "$label  +") { details.visibility = if (details.visibility == View.GONE) View.VISIBLE else View.GONE }
        button.setOnClickListener {
            val open = details.visibility == View.GONE
            details.visibility = if (open) View.VISIBLE else View.GONE
            button.text = "$label  ${if (open) "−" else "+"}"
        }
        // Padding on the returned TextView puts 12 dp between the button and the body text.
        text(details, body, 13f).setPadding(0, dp(12), 0, 0)
        parent.addView(details)
    }

    /**
     * The version comes from the package's versionName, or "Pilot" when that is null. The centered
     * line is appended to content, so calling footer last puts it at the bottom.
     */
    fun footer() {
        @Suppress("DEPRECATION")
        val version = activity.packageManager.getPackageInfo(activity.packageName, 0).versionName ?: "Pilot"
        text(content, "TORTEVIA READY DRIVER  ·  $version", 10f).apply {
            gravity = Gravity.CENTER
            letterSpacing = 0.08f
            setPadding(0, dp(10), 0, dp(4))
        }
    }
}
