/*
 * Renders credits content as a vertical card with a heading, an optional countdown, status text
 * and one button per available credit. update rebuilds every child view, but only when the content
 * has changed. Each render restarts refreshCountdown, which re-posts the tick runnable while the
 * card is attached to a window. Attaching or detaching the card clears any queued tick.
 */
package com.quarilia.protect.android

import android.content.Context
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

class CreditsCard(context: Context, initial: CreditsContent, private val onRedeem: (AvailableCredit) -> Unit) : LinearLayout(context) {
    private var content = initial; private var activeLabel: TextView? = null
    private val tick = Runnable { refreshCountdown() }
    init { orientation = VERTICAL; render() }
    fun update(value: CreditsContent) { if (content == value) return; content = value; render() }
    private fun label(value: String, size: Float) = TextView(context).apply { text = value; textSize = size }
    private fun render() {
        removeCallbacks(tick); removeAllViews(); addView(label("Credits", 22f).apply { setAccessibilityHeading(true) })
        // A credit whose time has run out counts as absent, so it gets no countdown label and does
        // not disable the buttons.
        val active = content.active?.takeIf { it.remainingMs() > 0 }
        activeLabel = active?.let { label("", 16f).also(::addView) }
        // Busy redemption states outrank any message, and the empty notice appears only when there
        // is no active credit and no available credit.
        val text = when {
            content.redemptionState == CreditRedemptionState.CHECKING -> "Checking credit…"
            content.redemptionState == CreditRedemptionState.AWAITING_CONFIRMATION -> "Waiting for your confirmation…"
            content.redemptionState == CreditRedemptionState.REDEEMING -> "Redeeming credit…"
            content.message != null -> content.message
            active == null && content.available.isEmpty() -> "No credits available."
            else -> null
        }
        text?.let { addView(label(it, 15f)) }
        content.available.forEach { credit -> addView(Button(context).apply { isAllCaps = false
            this.text = if (credit.matchesPolicy) "Redeem ${credit.name} · ${credit.minutes} min" else "${credit.name} · Available on another policy"
            // Only credits that match the policy are clickable, and only while the state is idle
            // and no credit is active.
            isEnabled = credit.matchesPolicy && active == null && content.redemptionState == CreditRedemptionState.IDLE
            setOnClickListener { onRedeem(credit) } }) }
        refreshCountdown()
    }
    private fun refreshCountdown() {
        val out = activeLabel ?: return; val active = content.active ?: return
        // An expired credit is dropped and the card re-rendered
        val ms = active.remainingMs(); if (ms == 0L) { update(content.copy(active = null)); return }
        // Seconds round up, so 61001 ms shows 1m 2s and waits ((61000 % 1000) + 1) = 1 ms, while
        // exactly 60000 ms waits 1000 ms.
        val seconds = (ms + 999) / 1000; val prefix = if (active.pending) "Applying credit" else "Redeemed"
        // Next tick lands on the next whole-second boundary of the remaining time
        out.text = "${active.name} · $prefix · ${seconds / 60}m ${seconds % 60}s left"; if (isAttachedToWindow) postDelayed(tick, ((ms - 1) % 1000) + 1)
    }
    /**
     * Ticks stop being posted once the card is detached, so reattaching restarts the loop.
     */
    override fun onAttachedToWindow() { super.onAttachedToWindow(); removeCallbacks(tick); refreshCountdown() }
    override fun onDetachedFromWindow() { removeCallbacks(tick); super.onDetachedFromWindow() }
}
