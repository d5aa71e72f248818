/*
 * Draws a switch as a custom View: a rounded track with a white knob, red with the knob at the
 * right when blocked, grey with the knob at the left otherwise. The state is fixed at
 * construction, and a click only calls onChange, so the caller must replace the view to show a new
 * state. For accessibility the view reports itself as a checkable Switch that is checked when
 * blocked.
 */
package com.quarilia.protect.android

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo

class PortalInternetSwitch(
    context: Context,
    private val blocked: Boolean,
    label: String,
    enabled: Boolean,
    onChange: () -> Unit,
) : View(context) {
    private val density = resources.displayMetrics.density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    init {
        contentDescription = label
        isClickable = true
        isFocusable = true
        isEnabled = enabled
        // A disabled switch stays visible but is dimmed to 55% opacity, and isEnabled above stops
        // clicks from reaching onChange.
        alpha = if (enabled) 1f else 0.55f
        // The 48 dp minimum gives a touch target larger than the 46×28 dp drawing, which onDraw
        // centres inside it.
        minimumWidth = (48 * density).toInt()
        minimumHeight = (48 * density).toInt()
        val ripple = GradientDrawable().apply {
            setColor(Color.TRANSPARENT)
            shape = GradientDrawable.OVAL
        }
        // The background gives a translucent dark ripple over a transparent oval, so the resting
        // switch shows no background.
        background = RippleDrawable(ColorStateList.valueOf(0x220C2340), ripple, null)
        setOnClickListener { onChange() }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // resolveSize respects an exact or at-most size from the parent and otherwise falls back
        // to the 48 dp minimums.
        setMeasuredDimension(
            resolveSize(minimumWidth, widthMeasureSpec),
            resolveSize(minimumHeight, heightMeasureSpec),
        )
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Centres the 46×28 dp track. For example, at density 2 in a 96×96 px view, left = (96 −
        // 92) / 2 = 2 and top = (96 − 56) / 2 = 20.
        val left = (width - 46 * density) / 2f
        val top = (height - 28 * density) / 2f
        paint.color = if (blocked) Color.rgb(206, 17, 65) else Color.rgb(158, 170, 174)
        canvas.drawRoundRect(
            RectF(left, top, left + 46 * density, top + 28 * density),
            14 * density,
            14 * density,
            paint,
        )
        paint.color = Color.WHITE
        // The knob centre sits 14 dp from the track's left edge when allowed and 32 dp when
        // blocked. With a 10 dp radius, this leaves 4 dp of track on each side and 4 dp above and
        // below.
        canvas.drawCircle(
            left + (if (blocked) 32f else 14f) * density,
            top + 14 * density,
            10 * density,
            paint,
        )
    }

    override fun onInitializeAccessibilityNodeInfo(info: AccessibilityNodeInfo) {
        super.onInitializeAccessibilityNodeInfo(info)
        // Reporting the Switch class name lets screen readers announce an on or off state taken
        // from isChecked.
        info.className = "android.widget.Switch"
        info.isCheckable = true
        info.isChecked = blocked
    }
}
