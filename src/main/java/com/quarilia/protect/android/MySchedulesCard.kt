/*
 * Shows a rounded gradient card listing schedules, one row per ScheduleRow, or a single message
 * line when there is a message or no rows. update rebuilds every child view from new content and
 * records each description TextView with its row in descriptions. While the card is attached to a
 * window, tick rewrites those texts once per minute from row.description(), so the wording stays
 * current without a full rebuild. Detaching the card stops that loop.
 */
package com.quarilia.protect.android

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

internal class MySchedulesCard(
    context: Context,
    initial: ScheduleCardContent,
) : LinearLayout(context) {
    /**
     * Last content shown; it is null until the init block calls update, so the first update always
     * builds the views.
     */
    private var content: ScheduleCardContent? = null
    /**
     * Filled by update and read by tick; it is cleared together with the views so tick never
     * writes to labels that were removed.
     */
    private val descriptions = mutableListOf<Pair<TextView, ScheduleRow>>()
    private val ink = Color.rgb(219, 229, 241)
    private val caption = Color.rgb(180, 199, 220)

    init {
        orientation = VERTICAL
        setPadding(dp(24), dp(24), dp(24), dp(24))
        background = GradientDrawable(
            GradientDrawable.Orientation.TL_BR,
            intArrayOf(Color.rgb(19, 52, 91), Color.rgb(7, 24, 42)),
        ).apply { cornerRadius = dp(24).toFloat() }
        update(initial)
    }

    /**
     * Converts dp to pixels, truncating; at density 2.75, dp(24) is 66.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    private fun label(value: String, size: Float, color: Int, bold: Boolean = false) =
        TextView(context).apply {
            text = value
            textSize = size
            setTextColor(color)
            if (bold) setTypeface(typeface, Typeface.BOLD)
        }

    fun update(value: ScheduleCardContent) {
        // Content equal by == skips the rebuild, so the views and the tick pairs stay as they are.
        if (content == value) return
        content = value
        removeAllViews()
        descriptions.clear()
        addView(label("MY SCHEDULES", 12f, caption, bold = true).apply {
            letterSpacing = 0.1f
            isAccessibilityHeading = true
        })
        // A message takes priority over rows; with no message and no rows, a fixed fallback text
        // is shown instead.
        if (value.message != null || value.rows.isEmpty()) {
            addView(label(value.message ?: "No active or upcoming schedules within 24 hours.", 15f, ink), LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(16) })
            return
        }
        value.rows.forEach { row ->
            val rowView = LinearLayout(context).apply { orientation = HORIZONTAL; gravity = android.view.Gravity.TOP }
            // Both labels use width 0 with weights, so the policy name gets 0.28 of the row's
            // spare width and the description gets 0.72.
            rowView.addView(label(value.policy, 15f, Color.WHITE, bold = true), LayoutParams(0, WRAP_CONTENT, 0.28f).apply { marginEnd = dp(8) })
            // Rows without startsAt get the green dot and the others get grey; the fill behind the
            // dot uses the matching translucent colour.
            val status = if (row.startsAt == null) Color.rgb(92, 155, 102) else Color.rgb(139, 150, 165)
            val ornament = FrameLayout(context).apply {
                // The dot is decorative, so accessibility services skip it and read only the
                // texts.
                importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
                background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(if (row.startsAt == null) 0x295C9B66 else 0x298B96A5)
                }
            }
            ornament.addView(View(ornament.context).apply {
                background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(status) }
            }, FrameLayout.LayoutParams(dp(9), dp(9), android.view.Gravity.CENTER))
            rowView.addView(ornament, LayoutParams(dp(23), dp(23)).apply { marginEnd = dp(9) })
            val description = label(row.description(), 15f, ink)
            descriptions.add(description to row)
            rowView.addView(description, LayoutParams(0, WRAP_CONTENT, 0.72f))
            addView(rowView, LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(16) })
        }
    }

    // Refreshes the descriptions, then reschedules itself for the next minute boundary.
    private val tick = object : Runnable {
        override fun run() {
            descriptions.forEach { (view, row) -> view.text = row.description() }
            // Waits until the next whole minute: at 45,200 ms past a minute it waits 14,800 ms. It
            // reposts only while attached, so the loop ends after detaching.
            if (isAttachedToWindow) postDelayed(this, 60_000L - System.currentTimeMillis() % 60_000L)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Dropping any pending tick first keeps a single chain running if the view is attached
        // again; the immediate run refreshes texts that went stale while detached.
        removeCallbacks(tick)
        tick.run()
    }

    override fun onDetachedFromWindow() {
        removeCallbacks(tick)
        super.onDetachedFromWindow()
    }
}
