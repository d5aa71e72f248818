/*
 * Builds a scrollable customer home screen entirely in its constructor from one CustomerHome
 * snapshot, a busy flag and a message, and turns every tap into one of the supplied callbacks
 * instead of changing state itself. Each section is a card made through card(), which also records
 * the card by title. capturePosition on one screen and restorePosition on a newly built one can
 * then keep the same card at the same height across a rebuild. While busy is true, most controls
 * are built disabled and dimmed. The On-demand policy dialog is tracked in onDemandDialog so it
 * opens only once and closes when the view leaves its window.
 */
package com.quarilia.protect.android

import android.app.AlertDialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.graphics.drawable.RippleDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.ViewTreeObserver
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView

/**
 * The parameters are read only while init builds the view tree; nothing here takes a new snapshot
 * later. A null data draws just the header, title, tagline and the optional message card.
 */
internal class CustomerHomeScreen(
    context: Context,
    data: CustomerHome?,
    busy: Boolean,
    message: String,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
    onMember: (Long) -> Unit,
    onAction: (CustomerHomeAction) -> Unit,
    onPortal: (String) -> Unit,
) : ScrollView(context) {
    /**
     * Saved scroll state: scrollY is the raw scroll offset, card is the title key of an anchor in
     * cards, and offset is that card's top in pixels relative to this view's top on screen,
     * negative when the card starts above the visible area.
     */
    data class Position(val scrollY: Int, val card: String? = null, val offset: Int = 0)

    /**
     * Colors come before init because Kotlin runs property initializers and init blocks in source
     * order; the helpers called from init read these, and an Int property not yet initialized
     * would read as 0.
     */
    private val navy = Color.rgb(12, 35, 64)
    private val purple = Color.rgb(85, 37, 131)
    private val red = Color.rgb(206, 17, 65)
    private val muted = Color.rgb(97, 112, 130)
    private val summaryText = Color.rgb(211, 219, 229)
    /**
     * Card views keyed by their unformatted title, filled by card() during init in top-to-bottom
     * order, which mutableMapOf keeps. It must also exist before init, or card() would write into
     * a null map. A second card with the same title replaces the first entry.
     */
    private val cards = mutableMapOf<String, View>()

    /**
     * Screen coordinates already include the current scroll, so this is the distance from the
     * visible top: a card 300 px down the content with scrollY 200 gives 100.
     */
    private fun offsetInViewport(view: View): Int {
        val viewLocation = IntArray(2)
        val scrollLocation = IntArray(2)
        view.getLocationOnScreen(viewLocation)
        getLocationOnScreen(scrollLocation)
        return viewLocation[1] - scrollLocation[1]
    }

    // Anchors the position to the preferred card, or else to the first card still visible.
    fun capturePosition(preferredCard: String? = null): Position {
        // At the very top with no requested card there is nothing to anchor, so only scrollY 0 is
        // kept and a restore simply scrolls to 0.
        if (scrollY == 0 && preferredCard == null) return Position(0)
        // A preferred title missing from cards falls back to the scan, which takes the first card
        // whose bottom edge is below the viewport top. For example, offset -120 with height 300
        // gives 180 > 0, so a partly scrolled-off card wins over the card after it.
        val anchor = preferredCard?.let { name -> cards[name]?.let { name to it } }
            ?: cards.entries.firstOrNull { (_, view) ->
                offsetInViewport(view) + view.height > 0
            }?.toPair()
        // The anchor's offset is read at capture time and may be negative; with no card found, the
        // position keeps only scrollY and offset 0.
        return Position(scrollY, anchor?.first, anchor?.second?.let(::offsetInViewport) ?: 0)
    }

    // After the next layout, scrolls back to the anchor card or to the saved scroll offset.
    fun restorePosition(position: Position?) {
        // A null position means nothing was captured, so the screen keeps its initial scroll.
        if (position == null) return
        // Waits for a layout pass because card offsets and the scroll range are unknown until the
        // freshly built children are measured and placed.
        viewTreeObserver.addOnGlobalLayoutListener(
            object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // Removes itself first so the restore runs once; later layouts, such as a text
                    // change, must not pull the user back.
                    viewTreeObserver.removeOnGlobalLayoutListener(this)
                    // The title is looked up in this screen's own cards, so a card the new
                    // snapshot no longer shows makes the code fall back to the saved scrollY.
                    val anchor = position.card?.let(cards::get)
                    scrollTo(
                        0,
                        if (anchor == null) {
                            position.scrollY
                        } else {
                            // Corrects the current scroll by the anchor's drift. With scrollY 0,
                            // the anchor now 640 px below the top and a saved offset of 40, it
                            // scrolls to 600, putting the card's top 40 px down again. The value
                            // is floored at 0.
                            scrollY + offsetInViewport(anchor) - position.offset
                        }.coerceAtLeast(0),
                    )
                }
            }
        )
    }

    init {
        // Lets the content stretch to the full height when it is shorter than the screen.
        setFillViewport(true)
        setBackgroundColor(Color.rgb(200, 200, 200))
        val outer = FrameLayout(context).apply { setPadding(dp(20), dp(24), dp(20), dp(28)) }
        addView(outer, LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        val column = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        outer.addView(column, LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.TOP or Gravity.CENTER_HORIZONTAL))
        // Header row: the back button is built with busy false, so leaving stays possible while a
        // request runs. Refresh takes busy and is disabled during one.
        column.addView(LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(
                iconButton(
                    PortalControlIcon.Kind.BACK,
                    "Back",
                    busy = false,
                    action = onBack,
                    diameter = 48,
                    glyph = 24,
                    tint = navy,
                    border = null,
                    fill = Color.TRANSPARENT,
                )
            )
            // A zero-width spacer with weight 1 takes all free width, pushing Refresh to the right
            // edge.
            addView(View(context), LinearLayout.LayoutParams(0, 1, 1f))
            addView(
                iconButton(
                    PortalControlIcon.Kind.REFRESH,
                    "Refresh",
                    busy,
                    onRefresh,
                    diameter = 48,
                    glyph = 24,
                    tint = Color.rgb(255, 185, 27),
                    border = null,
                    fill = navy,
                )
            )
        })
        column.addView(label("My HavenGuard", 28f, navy, true))
        // The greeting needs a snapshot; the title and tagline appear in every state.
        data?.let { column.addView(label("Welcome, ${it.familyName} Family.", 19f, navy, true)) }
        column.addView(label("Your home. Your internet. Your rules.", 15f, muted, false))
        // The message card does not depend on data, so it shows alongside the data cards or alone
        // when data is null. It passes no help callback, so its help description is never used.
        if (message.isNotBlank()) {
            val accountStatus = card(column, "Account status", "About On-demand")
            accountStatus.addView(label(message, 15f, red, false))
            // onPortal gets an empty path here, while other buttons pass paths such as settings/
            // or credits/#create-credit-type.
            accountStatus.action(button("Open Haven Labs Portal", busy, { onPortal("") }))
        }
        if (data != null) {
            // Snapshot-level messages are shown as plain red lines above all data cards.
            data.messages.forEach { column.addView(label(it, 15f, red, false)) }

            // Dark summary style; this is one of the two cards that get a help button, which shows
            // a fixed explanation dialog.
            val filteringCard = card(
                column,
                "Filtering Status",
                "About Filtering Status",
                summary = true,
            ) {
                AlertDialog.Builder(context)
                    .setTitle("Filtering Status")
                    .setMessage(
                        "This is an emergency switch to disable the entire HavenGuard " +
                            "filtering system for your home and all family members. " +
                            "While filtering is disabled, all traffic will be " +
                            "unfiltered. Resume filtering to restore protection.",
                    )
                    .setPositiveButton("OK", null)
                    .show()
            }
            filteringCard.addView(label(data.filteringMessage, 15f, summaryText, false))
            // filteringEnabled is tri-state; enabled folds unknown (null) into false for the
            // action and the styling, while the icon, description and badge still tell unknown
            // apart.
            val enabled = data.filteringEnabled == true
            filteringCard.addView(LinearLayout(context).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(filteringBadge(data.filteringEnabled))
                // The toggle is disabled while busy or when canToggleFiltering is false. Its click
                // requests the opposite of enabled, so true when filtering is off or unknown. It
                // is red without a ring when on, and navy with a navy ring otherwise.
                addView(
                    iconButton(
                        if (!enabled && data.filteringEnabled != null) {
                            // PLAY appears only when filtering is known to be off; both on and
                            // unknown show PAUSE.
                            PortalControlIcon.Kind.PLAY
                        } else {
                            PortalControlIcon.Kind.PAUSE
                        },
                        when (data.filteringEnabled) {
                            true -> "Pause filtering"
                            false -> "Resume filtering"
                            null -> "Filtering unavailable"
                        },
                        busy || !data.canToggleFiltering,
                        { onAction(CustomerHomeAction.Filtering(!enabled)) },
                        diameter = 36,
                        glyph = 16,
                        tint = if (enabled) red else navy,
                        border = if (enabled) null else navy,
                        fill = Color.WHITE,
                    ),
                    LinearLayout.LayoutParams(dp(48), dp(48)).apply { leftMargin = dp(8) },
                )
            })
            // The billing action appears only when the snapshot flags billing as required, and
            // opens the subscription tab path.
            if (data.billingRequired) {
                filteringCard.action(
                    button("Review billing in Haven Labs Portal", busy, { onPortal("account/?tab=subscription") }),
                )
            }

            // schedulesUnavailable only picks the empty-list text; a non-empty schedule list is
            // drawn either way.
            val schedulesCard = card(column, "Upcoming schedules", "About On-demand", summary = true)
            if (data.schedules.isEmpty()) {
                schedulesCard.addView(label(
                    if (data.schedulesUnavailable) {
                        "Schedule status is temporarily unavailable."
                    } else {
                        "No upcoming schedules within 24 hours."
                    },
                    15f,
                    summaryText,
                    false,
                ))
            }
            data.schedules.forEach { schedule ->
                schedulesCard.addView(label(schedule.policy, 16f, Color.WHITE, true))
                // Only schedules with a preset get a pause/resume control; others get a status row
                // alone. The action passes the schedule's current paused flag unchanged, so a
                // paused schedule sends true.
                val control = schedule.preset?.let { preset ->
                    iconButton(
                        if (schedule.paused) PortalControlIcon.Kind.PLAY else PortalControlIcon.Kind.PAUSE,
                        if (schedule.paused) "Resume ${schedule.name}" else "Pause ${schedule.name}",
                        busy,
                        { onAction(CustomerHomeAction.Window(preset, schedule.paused)) },
                        diameter = 28,
                        glyph = 14,
                        tint = navy,
                        border = Color.rgb(214, 220, 228),
                        fill = Color.WHITE,
                    )
                }
                schedulesCard.scheduleSummaryRow(schedule, control)
            }

            // Shown only when creditsVisible. The when checks creditsUnavailable first, so that
            // state hides the member list even when members exist.
            if (data.creditsVisible) {
                val creditsCard = card(column, "Award Credits", "About On-demand")
                when {
                    data.creditsUnavailable -> {
                        creditsCard.addView(
                            label("Credits are temporarily unavailable. Try again later.", 15f, navy, false)
                        )
                    }

                    data.members.isEmpty() -> {
                        creditsCard.addView(
                            label(
                                "No family members are participating in credits. Enable participation in Settings to award credits.",
                                15f,
                                navy,
                                false,
                            )
                        )
                        creditsCard.action(
                            button("Open Settings in Haven Labs Portal", busy, { onPortal("settings/") }),
                        )
                    }

                    else -> {
                        creditsCard.addView(label("Family member", 15f, navy, true))
                        creditsCard.addView(RadioGroup(context).apply {
                            orientation = LinearLayout.VERTICAL
                            data.members.forEach { member ->
                                addView(RadioButton(context).apply {
                                    // RadioGroup tracks its single checked button by view id, so
                                    // each button needs a generated one.
                                    id = View.generateViewId()
                                    text = member.name
                                    textSize = 16f
                                    minHeight = dp(48)
                                    isEnabled = !busy
                                    buttonTintList = ColorStateList.valueOf(purple)
                                    // The checked state comes from selectedMemberId in the
                                    // snapshot, not from earlier taps.
                                    isChecked = member.id == data.selectedMemberId
                                    setOnClickListener {
                                        // Tapping the member already selected sends nothing;
                                        // tapping another reports its id through onMember.
                                        if (member.id != data.selectedMemberId) onMember(member.id)
                                    }
                                })
                            }
                        })

                        // Balances and credit types appear only once a member is selected; with
                        // none, the card ends after the member list.
                        data.selectedMemberId?.let {
                            creditsCard.addView(label("Awarded credits", 17f, navy, true))
                            // An empty balance list gets a placeholder line instead.
                            if (data.balances.isEmpty()) {
                                creditsCard.addView(label("No available credits.", 15f, muted, false))
                            }
                            data.balances.forEach { creditsCard.addView(label(it, 15f, navy, false)) }
                            // With no credit types there is nothing to award, so the card links to
                            // creating one instead of showing a chooser.
                            if (data.creditTypes.isEmpty()) {
                                creditsCard.addView(
                                    label(
                                        "Create a credit type that includes this member’s policy.",
                                        15f,
                                        navy,
                                        false,
                                    )
                                )
                                creditsCard.action(
                                    button(
                                        "Manage credit types in Haven Labs Portal",
                                        busy,
                                        { onPortal("credits/#create-credit-type") },
                                    )
                                )
                            } else {
                                creditsCard.addView(label("Credit type", 15f, navy, true))
                                val chooser = Spinner(context)
                                // Entries are the names in creditTypes order, so the selected
                                // position indexes straight back into creditTypes when awarding.
                                chooser.adapter = ArrayAdapter(
                                    context,
                                    android.R.layout.simple_spinner_dropdown_item,
                                    data.creditTypes.map(HomeChoice::name),
                                )
                                chooser.minimumHeight = dp(48)
                                chooser.isEnabled = !busy
                                chooser.contentDescription = "Credit type"
                                creditsCard.addView(
                                    FrameLayout(context).apply {
                                        background = shape(
                                            Color.argb(46, 253, 185, 39),
                                            9,
                                        ).apply {
                                            setStroke(
                                                dp(1),
                                                Color.argb(153, 253, 185, 39),
                                            )
                                        }
                                        // The spinner's own background is removed so the frame's
                                        // tinted rounded box shows through. The 40 dp right
                                        // padding keeps the text clear of the arrow drawn at the
                                        // end.
                                        chooser.background = null
                                        chooser.setPadding(dp(12), 0, dp(40), 0)
                                        addView(
                                            chooser,
                                            LayoutParams(MATCH_PARENT, WRAP_CONTENT),
                                        )
                                        addView(
                                            ImageView(context).apply {
                                                setImageDrawable(
                                                    PortalControlIcon(
                                                        PortalControlIcon.Kind.PLAY,
                                                        navy,
                                                        dp(12),
                                                    )
                                                )
                                                // A PLAY glyph turned 90 degrees serves as the
                                                // dropdown arrow. It is hidden from accessibility
                                                // since the spinner carries the label.
                                                rotation = 90f
                                                importantForAccessibility =
                                                    IMPORTANT_FOR_ACCESSIBILITY_NO
                                            },
                                            LayoutParams(
                                                dp(12),
                                                dp(12),
                                                Gravity.CENTER_VERTICAL or Gravity.END,
                                            ).apply { rightMargin = dp(16) },
                                        )
                                    },
                                    LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT),
                                )
                                // The red fill makes button() use white text and a transparent
                                // border.
                                creditsCard.action(
                                    button("Award Credit", busy, {
                                        // The chooser is read at click time, so the current choice
                                        // is used. This branch runs only with a non-empty
                                        // creditTypes, and a Spinner given a non-empty adapter
                                        // starts at position 0.
                                        val type = data.creditTypes[chooser.selectedItemPosition]
                                        onAction(
                                            CustomerHomeAction.AwardCredit(
                                                data.selectedMemberId,
                                                type.id,
                                            ),
                                        )
                                    }, red),
                                )
                            }
                        }
                    }
                }
            }

            // The On-demand card is drawn only when there are On-demand items.
            if (data.onDemand.isNotEmpty()) {
                val onDemandCard = card(
                    column,
                    "On-demand",
                    "About On-demand",
                ) {
                    AlertDialog.Builder(context)
                        .setTitle("On-demand")
                        .setMessage(
                            "Apply a schedule now. It stays on until you turn it off, " +
                                "overriding only its selected categories and apps while " +
                                "other configured restrictions stay active. Compatible " +
                                "On-demand schedules can run together.",
                        )
                        .setPositiveButton("OK", null)
                        .show()
                }
                // A null list means the choices were not loaded, which asks for a refresh; an
                // empty list means none exist. Both keep Enable disabled below.
                if (data.onDemandPolicies == null) {
                    onDemandCard.addView(label(
                        "Refresh to load On-demand policy choices. " +
                            "If they remain unavailable, contact Haven Labs.",
                        15f,
                        muted,
                        false,
                    ))
                } else if (data.onDemandPolicies.isEmpty()) {
                    onDemandCard.addView(label(
                        "No policies are available for On-demand.",
                        15f,
                        muted,
                        false,
                    ))
                }
                // An enabled item lists its policies, or "None selected" when that text is blank;
                // a disabled item shows a hint instead.
                data.onDemand.forEach { item ->
                    val description =
                        if (item.enabled) {
                            "Policies: ${item.policies.ifBlank { "None selected" }}"
                        } else {
                            "Choose policies when enabling"
                        }
                    // Enable is disabled while busy or when no policy choices exist, because
                    // enabling goes through the policy dialog. Disable needs only busy to be
                    // false.
                    val toggle = button(
                        if (item.enabled) "Disable" else "Enable",
                        busy ||
                            (!item.enabled &&
                                (data.onDemandPolicies == null ||
                                    data.onDemandPolicies.isEmpty())),
                        {
                            // Disabling sends the action directly. Enabling opens
                            // OnDemandPolicyDialog instead, and only when no such dialog is open,
                            // so repeated taps do not stack dialogs.
                            if (item.enabled) {
                                onAction(CustomerHomeAction.OnDemand(item.preset, false))
                            } else if (onDemandDialog == null && !data.onDemandPolicies.isNullOrEmpty()) {
                                // The dismiss listener clears onDemandDialog so the next Enable
                                // tap can open a fresh dialog.
                                OnDemandPolicyDialog.create(
                                    context,
                                    item,
                                    data.onDemandPolicies,
                                    onAction,
                                ).also { dialog ->
                                    dialog.setOnDismissListener { onDemandDialog = null }
                                    dialog.show()
                                    onDemandDialog = dialog
                                }
                            }
                        },
                        if (item.enabled) red else Color.WHITE,
                        compact = true,
                    )
                    // The visible text says only Enable or Disable, so the accessibility label
                    // adds the item name.
                    toggle.contentDescription =
                        "${if (item.enabled) "Disable" else "Enable"} ${item.name}"
                    onDemandCard.controlRow(item.name, description, toggle)
                }
            }

            // The warning appears only when filtering is known to be off; unknown filtering shows
            // none.
            val internetCard = card(column, "Turn off Internet", "About On-demand")
            if (data.filteringEnabled == false) {
                internetCard.addView(
                    label(
                        "Filtering is currently disabled. Turn on filtering for " +
                            "Allowlist only to take effect.",
                        15f,
                        red,
                        false,
                    ),
                )
            }
            // A non-blank internetMessage replaces the whole policy list, including the empty-list
            // text.
            if (data.internetMessage.isNotBlank()) {
                internetCard.addView(label(data.internetMessage, 15f, muted, false))
            } else {
                if (data.policies.isEmpty()) {
                    internetCard.addView(
                        label(
                            "No policies are assigned to User Devices or your Service " +
                                "address in Settings.",
                            15f,
                            navy,
                            false,
                        ),
                    )
                } else {
                    // Each switch is enabled only when not busy and canChangeInternet is true;
                    // flipping it requests the inverse of the policy's current blocked value.
                    data.policies.forEach { policy ->
                        internetCard.controlRow(
                            policy.name,
                            if (policy.blocked) {
                                "Internet off — Allowlist only is enabled"
                            } else {
                                "Allowlist only is disabled"
                            },
                            PortalInternetSwitch(
                                context,
                                policy.blocked,
                                "Internet blocking for ${policy.name}",
                                !busy && data.canChangeInternet,
                            ) { onAction(CustomerHomeAction.Internet(policy.id, !policy.blocked)) },
                        )
                    }
                }
            }
        }
    }

    /**
     * Dismisses an open policy dialog when the screen leaves its window, for example when a
     * rebuilt screen replaces it, so the dialog does not outlive the view that opened it.
     */
    override fun onDetachedFromWindow() {
        onDemandDialog?.dismiss()
        onDemandDialog = null
        super.onDetachedFromWindow()
    }

    /**
     * Holds the one open policy dialog. It is set only from click handlers after construction, so
     * its null initializer, which runs after init, never clears a live dialog.
     */
    private var onDemandDialog: AlertDialog? = null

    /**
     * Converts dp to pixels and truncates: at density 2.75, dp(20) is 55 and dp(9) is 24.
     */
    fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    /**
     * The radius is in dp. Callers pass 999 for a pill shape, since GradientDrawable limits the
     * corner radius to half the shorter side.
     */
    private fun shape(color: Int, radius: Int) = GradientDrawable().apply {
        setColor(color)
        cornerRadius = dp(radius).toFloat()
    }

    /**
     * Passing the current typeface keeps the font family and only adds bold. The 6 dp vertical
     * padding spaces out stacked labels.
     */
    private fun label(value: String, size: Float, color: Int, bold: Boolean): TextView =
        TextView(context).apply {
            text = value
            textSize = size
            setTextColor(color)
            setPadding(0, dp(6), 0, dp(6))
            if (bold) setTypeface(typeface, Typeface.BOLD)
        }

    /**
     * color is the fill. A white fill gets navy text and a light gray border; any other fill gets
     * white text and a border color of 0, which is fully transparent. Compact buttons always have
     * a navy border, smaller text and tighter padding.
     */
    private fun button(
        value: String,
        busy: Boolean,
        action: () -> Unit,
        color: Int = Color.WHITE,
        compact: Boolean = false,
    ) = Button(context).apply {
        text = value
        textSize = if (compact) 13f else 15f
        isAllCaps = false
        setTypeface(typeface, Typeface.BOLD)
        setTextColor(if (color == Color.WHITE) navy else Color.WHITE)
        // TextView and View keep separate minimum heights, so both are set to hold a 48 dp touch
        // height. Setting the widths to 0 drops the default Button minimum width.
        minHeight = dp(48)
        minimumHeight = dp(48)
        minWidth = 0
        minimumWidth = 0
        // The ripple has no mask layer, so it is clipped to the pill. Compact buttons inset the
        // pill 6 dp top and bottom, so the visible shape is shorter than the 48 dp touch area.
        background = shape(color, 999).apply {
            setStroke(
                dp(2),
                if (compact) navy else if (color == Color.WHITE) Color.rgb(214, 220, 228) else 0,
            )
        }.let { radius ->
            RippleDrawable(
                ColorStateList.valueOf(Color.argb(34, 12, 35, 64)),
                if (compact) InsetDrawable(radius, 0, dp(6), 0, dp(6)) else radius,
                null,
            )
        }
        // While busy the button is both disabled and faded to 55% opacity.
        isEnabled = !busy
        alpha = if (busy) 0.55f else 1f
        setPadding(
            dp(if (compact) 13 else 19),
            dp(8),
            dp(if (compact) 13 else 19),
            dp(8),
        )
        setOnClickListener { action() }
    }

    /**
     * The touch target is 48 dp square. diameter sets only the drawn circle, inset by (48 -
     * diameter) / 2 dp on each side: 36 gives 6 dp and a 36 dp circle.
     */
    private fun iconButton(
        icon: PortalControlIcon.Kind,
        description: String,
        busy: Boolean,
        action: () -> Unit,
        diameter: Int = 28,
        glyph: Int = 14,
        tint: Int = navy,
        border: Int? = Color.rgb(214, 220, 228),
        fill: Int = Color.WHITE,
    ) = ImageButton(context).apply {
        contentDescription = description
        setImageDrawable(PortalControlIcon(icon, tint, dp(glyph)))
        scaleType = ImageView.ScaleType.CENTER_INSIDE
        // The padding centers the glyph in the 48 dp square: glyph 24 gives 12 dp per side, glyph
        // 16 gives 16 dp.
        val padding = dp((48 - glyph) / 2)
        setPadding(padding, padding, padding, padding)
        background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(fill)
            // A null border draws no ring. The 24 dp help circle gets a 1 dp ring and larger
            // circles get 2 dp.
            border?.let { setStroke(dp(if (diameter == 24) 1 else 2), it) }
        }.let { circle ->
            RippleDrawable(
                ColorStateList.valueOf(Color.argb(34, 12, 35, 64)),
                InsetDrawable(circle, dp((48 - diameter) / 2)),
                null,
            )
        }
        isEnabled = !busy
        alpha = if (busy) 0.55f else 1f
        setOnClickListener { action() }
        minimumWidth = dp(48)
        minimumHeight = dp(48)
        // These are default 48 dp params; callers that pass their own params to addView replace
        // them.
        layoutParams = LinearLayout.LayoutParams(dp(48), dp(48))
    }

    /**
     * Adds a row with a name and optional detail on the left and a control on the right. The text
     * column has weight 1, so it takes all the width the control leaves.
     */
    private fun LinearLayout.controlRow(name: String, detail: String?, control: View) {
        addView(LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(0, dp(8), 0, dp(8))
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                addView(label(name, 17f, navy, true))
                // A null or blank detail adds no second line.
                if (!detail.isNullOrBlank()) addView(label(detail, 15f, muted, false))
            }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            // Icon buttons and internet switches get a fixed 48 dp width, while other controls
            // such as compact buttons size to their content. The height is 48 dp in every case.
            addView(
                control,
                LinearLayout.LayoutParams(
                    when (control) {
                        is ImageButton, is PortalInternetSwitch -> dp(48)
                        else -> WRAP_CONTENT
                    },
                    dp(48),
                ).apply { leftMargin = dp(12) },
            )
        })
    }

    /**
     * Builds a card, adds it to parent with an 18 dp top gap, records it in cards and returns it
     * so callers can append content.
     */
    private fun card(
        parent: LinearLayout,
        title: String,
        helpDescription: String,
        summary: Boolean = false,
        help: (() -> Unit)? = null,
    ): LinearLayout {
        val card = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            // Summary cards get a dark diagonal gradient and small, uppercase, letter-spaced
            // titles; the others are white with a large navy title.
            background = if (summary) {
                GradientDrawable(
                    GradientDrawable.Orientation.TL_BR,
                    intArrayOf(Color.rgb(18, 52, 92), Color.rgb(7, 24, 44)),
                ).apply { cornerRadius = dp(20).toFloat() }
            } else {
                shape(Color.WHITE, 20)
            }
            setPadding(dp(20), dp(16), dp(20), dp(20))
        }
        card.addView(LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(
                label(
                    if (summary) title.uppercase() else title,
                    if (summary) 12f else 21f,
                    if (summary) Color.rgb(183, 196, 211) else navy,
                    true,
                ).apply {
                    if (summary) letterSpacing = 0.08f
                },
            )
            // A help button is added only when help is given; otherwise helpDescription goes
            // unused.
            help?.let {
                addView(
                    iconButton(
                        PortalControlIcon.Kind.HELP,
                        helpDescription,
                        busy = false,
                        action = it,
                        diameter = 24,
                        glyph = 16,
                        tint = navy,
                        border = navy,
                        fill = Color.WHITE,
                    ),
                    LinearLayout.LayoutParams(dp(48), dp(48)).apply { leftMargin = dp(2) },
                )
            }
        })
        // Stored under the title before uppercasing, so capturePosition callers pass the title as
        // given here.
        cards[title] = card
        parent.addView(card, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(18) })
        return card
    }

    /**
     * A low-alpha halo of the same color fills the size the caller sets, with a solid 9 dp dot
     * centered inside. The dot is green when active and gray otherwise.
     */
    private fun statusDot(active: Boolean): FrameLayout {
        val color = if (active) Color.rgb(92, 155, 102) else Color.rgb(139, 150, 165)
        return FrameLayout(context).apply {
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(Color.argb(41, Color.red(color), Color.green(color), Color.blue(color)))
            }
            addView(
                View(context).apply {
                    background = GradientDrawable().apply {
                        shape = GradientDrawable.OVAL
                        setColor(color)
                    }
                },
                LayoutParams(dp(9), dp(9), Gravity.CENTER),
            )
        }
    }

    /**
     * Only true gets the green style; false and null share the gray style and differ only in the
     * word shown.
     */
    private fun filteringBadge(enabled: Boolean?) = LinearLayout(context).apply {
        gravity = Gravity.CENTER_VERTICAL
        background = shape(
            if (enabled == true) Color.rgb(234, 245, 238) else Color.rgb(237, 240, 244),
            999,
        )
        setPadding(dp(14), dp(8), dp(14), dp(8))
        addView(statusDot(enabled == true), LinearLayout.LayoutParams(dp(17), dp(17)))
        addView(
            label(
                when (enabled) {
                    true -> "ENABLED"
                    false -> "DISABLED"
                    null -> "UNAVAILABLE"
                },
                12f,
                if (enabled == true) Color.rgb(56, 97, 64) else Color.rgb(82, 97, 116),
                true,
            ),
            LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { leftMargin = dp(10) },
        )
    }

    private fun LinearLayout.scheduleSummaryRow(schedule: HomeSchedule, control: View?) {
        // With a preset, activity follows the paused flag. Without one it is inferred from the
        // status text: a status starting with "In " or containing "pending", in any case, counts
        // as inactive, so "In 2 hours" gives a gray dot.
        val active =
            if (schedule.preset != null) {
                !schedule.paused
            } else {
                !schedule.status.startsWith("In ", ignoreCase = true) &&
                    !schedule.status.contains("pending", ignoreCase = true)
            }
        addView(LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(0, dp(4), 0, dp(8))
            addView(
                statusDot(active),
                LinearLayout.LayoutParams(dp(17), dp(17)).apply { rightMargin = dp(10) },
            )
            val summary = label("${schedule.name} · ${schedule.status}", 15f, summaryText, false)
            // The summary is cut to one line with an ellipsis, while the content description keeps
            // the full text for screen readers.
            summary.setSingleLine(true)
            summary.ellipsize = TextUtils.TruncateAt.END
            summary.contentDescription = "${schedule.name} · ${schedule.status}"
            // Only statuses starting with "In " become tappable. They are underlined, get a 48 dp
            // minimum height and open a dialog listing the policy, start time, end time and days.
            if (schedule.status.startsWith("In ", ignoreCase = true)) {
                summary.paintFlags = summary.paintFlags or Paint.UNDERLINE_TEXT_FLAG
                summary.minHeight = dp(48)
                summary.gravity = Gravity.CENTER_VERTICAL
                summary.contentDescription = "${schedule.name} · ${schedule.status}. Show schedule details"
                summary.setOnClickListener {
                    AlertDialog.Builder(summary.context)
                        .setTitle(schedule.name)
                        .setMessage(
                            "Policy: ${schedule.policy}\n" +
                                "Start time: ${schedule.startTime.orNotAvailable()}\n" +
                                "End time: ${schedule.endTime.orNotAvailable()}\n" +
                                "Days: ${schedule.days.orNotAvailable()}",
                        )
                        .setPositiveButton("OK", null)
                        .show()
                }
            }
            // Weight 1 lets the summary take the space left by the dot and the optional control,
            // which is where the ellipsis applies.
            addView(summary, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            if (control != null) {
                addView(control, LinearLayout.LayoutParams(dp(48), dp(48)).apply { leftMargin = dp(8) })
            }
        })
    }

    /**
     * Blank values, including empty strings, show as "Not available." in the details dialog.
     */
    private fun String.orNotAvailable(): String =
        if (isBlank()) "Not available." else this

    /**
     * Adds an action button below the card content at its natural size, with a 10 dp top gap.
     */
    private fun LinearLayout.action(view: Button) = addView(
        view,
        LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { topMargin = dp(10) },
    )
}
