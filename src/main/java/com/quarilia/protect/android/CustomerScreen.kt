/*
 * Builds a whole scrolling screen in code, once, from the constructor arguments, and hands every
 * user action back through the callback parameters. Below a header with a logo and a settings
 * button, it shows one of three main sections. With a configured device it shows a status card.
 * With a locked configuration it shows a warning. Otherwise it lists selectable user devices, with
 * VPN choice and setup buttons. A busy spinner, credits and schedules cards (configured device
 * only), a sign-in button and a message card may follow. After construction, only updateCredits
 * and updateSchedules change what is shown; they forward to the two cards kept in fields.
 */
package com.quarilia.protect.android

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView

import com.quarilia.protect.devices.PortalDeviceProtocol

/**
 * Each nullable callback (onSignIn, onRedeploy, onEnableAlwaysOn, onTurnOff, onSaveVpn) hides its
 * button when null.
 * selectedVpn reports the caller's current VPN id for a device, or null, and onSelectVpn is told
 * when the user picks a different one. showCredits gates the credits card. busy disables setup and
 * sign-in controls and adds a spinner.
 */
internal class CustomerScreen(
    context: Context,
    configured: ConfiguredDeviceStore.Device?,
    configurationLocked: Boolean,
    devices: PortalDeviceProtocol.Listing?,
    busy: Boolean,
    message: String,
    status: DnsVpnStatus.Snapshot,
    notificationsEnabled: Boolean,
    onSetup: (PortalDeviceProtocol.Device) -> Unit,
    onSettings: (View) -> Unit,
    onSignIn: (() -> Unit)? = null,
    selectedVpn: (PortalDeviceProtocol.Device) -> String? = { null },
    onSelectVpn: (PortalDeviceProtocol.Device, String) -> Unit = { _, _ -> },
    onRedeploy: (() -> Unit)? = null,
    schedules: ScheduleCardContent = ScheduleCardContent.loading(),
    credits: CreditsContent = CreditsContent.loading(),
    onRedeem: (String, AvailableCredit) -> Unit = { _, _ -> },
    showCredits: Boolean = true,
    onEnableAlwaysOn: (() -> Unit)? = null,
    onTurnOff: (() -> Unit)? = null,
    onSaveVpn: ((String) -> Unit)? = null,
) : ScrollView(context) {
    // Kotlin runs property initializers and the init block in textual order, so these colors must
    // stay declared above init; moved below it, they would still be 0 while the views are built.
    private val navy = Color.rgb(12, 35, 64)
    private val purple = Color.rgb(85, 37, 131)
    private val muted = Color.rgb(97, 112, 130)
    private val red = Color.rgb(206, 17, 65)
    // Both card fields are kept so the update methods can reach the cards later. They stay null
    // when no configured device was given, and creditsCard also stays null when showCredits is
    // false, which turns the matching update into a no-op.
    private var creditsCard: CreditsCard? = null
    private var schedulesCard: MySchedulesCard? = null

    init {
        // Makes the single child stretch to at least the viewport height when the content is
        // shorter than the screen.
        isFillViewport = true
        setBackgroundColor(Color.rgb(200, 200, 200))
        val shell = FrameLayout(context).apply {
            setPadding(dp(20), dp(32), dp(20), dp(32))
        }
        addView(shell, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))

        val column = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
        }
        // Every section below is appended to this vertical column, so the order of the addView
        // calls is the order on screen.
        shell.addView(column, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.TOP or Gravity.CENTER_HORIZONTAL))

        val header = LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
        }
        // A width of 0 with weight 1 lets the logo block take all the width left over after the
        // fixed 48dp settings button.
        header.addView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(ImageView(context).apply {
                setImageResource(R.drawable.header_logo)
                contentDescription = "23Protect"
                scaleType = ImageView.ScaleType.FIT_START
                adjustViewBounds = true
            }, LinearLayout.LayoutParams(dp(160), dp(120)))
        }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        header.addView(ImageButton(context).apply {
            setImageResource(R.drawable.ic_settings)
            imageTintList = android.content.res.ColorStateList.valueOf(navy)
            contentDescription = "Settings"
            setPadding(dp(12), dp(12), dp(12), dp(12))
            background = android.graphics.drawable.RippleDrawable(
                android.content.res.ColorStateList.valueOf(0x22552583),
                shape(Color.WHITE, 24),
                null,
            )
            // The button view itself is passed to onSettings.
            setOnClickListener { onSettings(this) }
        }, LinearLayout.LayoutParams(dp(48), dp(48)))
        column.addView(header)

        if (configured != null) {
            card(column).apply {
                addView(text("CONFIGURED USER DEVICE", 11f, purple, true).apply { letterSpacing = 0.1f })
                addView(text(configured.name, 24f, navy, true))
                if (configured.policy.isNotBlank()) addView(text("Policy: ${configured.policy}", 14f, muted))
                // READY is treated like ACTIVE: both get green text on a green background, while
                // every other phase gets the grey background.
                val active = status.phase == DnsVpnStatus.Phase.ACTIVE || status.phase == DnsVpnStatus.Phase.READY
                addView(
                    text(
                        ProtectionPresentation.status(status),
                        20f,
                        when {
                            active -> Color.rgb(23, 91, 50)
                            status.phase == DnsVpnStatus.Phase.ERROR -> red
                            else -> navy
                        },
                        true,
                    ).apply {
                        background = shape(if (active) Color.rgb(229, 246, 235) else Color.rgb(243, 245, 248), 12)
                        setPadding(dp(16), dp(16), dp(16), dp(16))
                        // A polite live region lets accessibility services announce changes to
                        // this status text without interrupting the user.
                        accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
                    }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
                        topMargin = dp(20)
                        bottomMargin = dp(12)
                    })
                addView(text(ProtectionPresentation.message(status), 15f, muted))
                // The recovery button appears only when a redeploy callback exists and the phase
                // is ERROR or STOPPED; its label comes from ProtectionPresentation.action.
                if (onRedeploy != null && status.phase in listOf(
                        DnsVpnStatus.Phase.ERROR,
                        DnsVpnStatus.Phase.STOPPED,
                    )
                ) addView(Button(context).apply {
                    text = ProtectionPresentation.action(status)
                    textSize = 16f
                    isAllCaps = false
                    setTextColor(Color.WHITE)
                    setTypeface(typeface, Typeface.BOLD)
                    minHeight = dp(52)
                    background = android.graphics.drawable.RippleDrawable(
                        android.content.res.ColorStateList.valueOf(0x33FFFFFF),
                        shape(red, 999),
                        null,
                    )
                    setOnClickListener { onRedeploy() }
                }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(12) })
                if (onTurnOff != null) addView(Button(context).apply {
                    text = "Turn off protection"
                    textSize = 16f
                    isAllCaps = false
                    setTextColor(navy)
                    setOnClickListener { onTurnOff() }
                }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(12) })
                // Only an explicit false shows the Always-on hint. The button under it is added
                // only if onEnableAlwaysOn was supplied.
                if (status.alwaysOn == false) {
                    addView(text(
                        "Finish setup: enable Always-on VPN in Settings.",
                        14f,
                        purple,
                    ))
                    if (onEnableAlwaysOn != null) {
                        addView(Button(context).apply {
                            text = "Enable Always-on VPN"
                            textSize = 16f
                            isAllCaps = false
                            setTextColor(Color.WHITE)
                            setTypeface(typeface, Typeface.BOLD)
                            minHeight = dp(48)
                            background = android.graphics.drawable.RippleDrawable(
                                android.content.res.ColorStateList.valueOf(0x33FFFFFF),
                                shape(navy, 999),
                                null,
                            )
                            setPadding(dp(18), dp(10), dp(18), dp(10))
                            setOnClickListener { onEnableAlwaysOn() }
                        }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(8) })
                    }
                }
                if (!notificationsEnabled) {
                    addView(text(
                        "Notifications are disabled. Enable them in Settings to see protection alerts.",
                        14f,
                        red,
                    ))
                }
            }
        } else if (configurationLocked) {
            // A locked configuration without a configured device shows only this warning card; no
            // device list is built.
            card(column).addView(text("Saved device configuration needs attention.", 18f, red, true))
        } else {
            // Device-picking branch: a heading, then one card per listed device.
            column.addView(text("User Devices", 24f, navy, true), LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
                topMargin = dp(24)
            })
            column.addView(text("Choose the User Device to configure on this phone.", 15f, muted))
            // While devices is null, no device cards are created at all.
            devices?.devices?.forEach { device ->
                card(column).apply {
                    addView(text(device.name, 21f, navy, true))
                    if (device.policy.isNotBlank()) addView(text("Policy: ${device.policy}", 14f, muted))
                    val selectButton = Button(context).apply {
                        text = "Setup 23Protect"
                        textSize = 16f
                        isAllCaps = false
                        setTextColor(Color.WHITE)
                        setTypeface(typeface, Typeface.BOLD)
                        background = android.graphics.drawable.RippleDrawable(
                            android.content.res.ColorStateList.valueOf(0x33FFFFFF),
                            shape(red, 999),
                            null,
                        )
                        // Setup needs an idle screen and at least one hostname on the device. A
                        // disabled button is drawn at half opacity.
                        isEnabled = !busy && device.hostnames.isNotEmpty()
                        alpha = if (isEnabled) 1f else 0.5f
                        // For a device with VPN ids, the button stays hidden until a VPN is
                        // selected. For example, vpnIds of ["a", "b"] with selectedVpn returning
                        // null gives GONE, and checking a radio later makes it VISIBLE.
                        visibility =
                            if (device.vpnIds.isNotEmpty() && selectedVpn(device) == null) View.GONE else View.VISIBLE
                        setPadding(dp(19), dp(10), dp(19), dp(10))
                        setOnClickListener { onSetup(device) }
                    }
                    // Saves the chosen VPN's configuration; shown with the setup button once a VPN
                    // is chosen.
                    val saveButton = Button(context).apply {
                        text = "Save VPN configuration"
                        isAllCaps = false
                        setTextColor(purple)
                        isEnabled = !busy
                        visibility = if (onSaveVpn != null && device.vpnIds.isNotEmpty()) selectButton.visibility else View.GONE
                        setOnClickListener { selectedVpn(device)?.let { onSaveVpn?.invoke(it) } }
                    }
                    // A single VPN gets a label only if its type is known: "tablet" maps to tablet
                    // wording, and any other known type maps to phone wording.
                    if (device.vpnIds.size == 1) {
                        device.vpnTypes[device.vpnIds.single()]?.let { type ->
                            addView(text(
                                "Assigned device: ${if (type == "tablet") "Android Tablet" else "Android Phone"}",
                                14f,
                                purple,
                                true,
                            ))
                        }
                    }
                    // Several VPNs get a radio group; the prompt asks which device when any types
                    // are known, and otherwise just asks for a VPN.
                    if (device.vpnIds.size > 1) {
                        addView(text(
                            if (device.vpnTypes.isNotEmpty()) {
                                "Which device are you setting up?"
                            } else {
                                "Select VPN"
                            },
                            14f,
                            purple,
                            true,
                        ))
                        val choices = RadioGroup(context).apply { orientation = LinearLayout.VERTICAL }
                        // Maps each generated radio view id back to its VPN id, so the
                        // checked-change listener can translate checkedId. The linked map keeps
                        // insertion order.
                        val vpnByButton = linkedMapOf<Int, String>()
                        device.vpnIds.forEach { vpnId ->
                            val button = RadioButton(context).apply {
                                id = View.generateViewId()
                                // The label prefers a known type, then the VPN's name, then a
                                // fallback; for example, id "7" with no type and no name reads
                                // "VPN 7".
                                text = when (device.vpnTypes[vpnId]) {
                                    "phone" -> "Android Phone"
                                    "tablet" -> "Android Tablet"
                                    else -> device.vpnNames[vpnId] ?: "VPN $vpnId"
                                }
                                textSize = 16f
                                setTextColor(navy)
                                buttonTintList = android.content.res.ColorStateList.valueOf(purple)
                                minHeight = dp(48)
                                setPadding(dp(4), dp(6), dp(4), dp(6))
                                isEnabled = !busy && device.hostnames.isNotEmpty()
                            }
                            vpnByButton[button.id] = vpnId
                            choices.addView(button, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
                            // Restores the caller's current choice. This runs before the listener
                            // is attached, so restoring a selection never calls onSelectVpn.
                            if (selectedVpn(device) == vpnId) choices.check(button.id)
                        }
                        choices.setOnCheckedChangeListener { _, checkedId ->
                            vpnByButton[checkedId]?.let { vpnId ->
                                selectButton.visibility = View.VISIBLE
                                if (onSaveVpn != null) saveButton.visibility = View.VISIBLE
                                // The selection is reported only when it differs from what
                                // selectedVpn already returns, so re-checking the current VPN
                                // makes no callback.
                                if (vpnId != selectedVpn(device)) onSelectVpn(device, vpnId)
                            }
                        }
                        addView(choices)
                    }
                    // Added after the radio group so it sits below the choices, with a fixed 52dp
                    // height.
                    addView(selectButton, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
                        topMargin = dp(18)
                        height = dp(52)
                    })
                    addView(saveButton, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
                    if (device.hostnames.isEmpty()) {
                        addView(text(
                            "Protection configuration is not yet available for this User Device.",
                            14f,
                            muted,
                        ))
                    }
                }
            }
            // The empty-state card needs a loaded list (not null) that is empty, and an idle
            // screen. A null list adds nothing here.
            if (!busy && devices?.devices?.isEmpty() == true) card(column).addView(text(
                "No User Devices are available for this phone. Visit 23Security Portal to add a device to this family member.",
                15f,
                muted,
            ))
        }
        // The spinner follows whichever main branch ran, so it appears below the status, warning
        // or device list.
        if (busy) {
            column.addView(ProgressBar(context).apply {
                indeterminateTintList = android.content.res.ColorStateList.valueOf(purple)
            }, LinearLayout.LayoutParams(dp(32), dp(32)).apply {
                gravity = Gravity.CENTER_HORIZONTAL
                topMargin = dp(24)
            })
            column.addView(text(
                if (devices != null || configurationLocked) "Please wait…" else "Loading User Devices…",
                14f,
                muted,
            ).apply {
                gravity = Gravity.CENTER
            })
        }
        // Credits and schedules are only shown for a configured device; credits additionally
        // require showCredits.
        configured?.let {
            if (showCredits) {
                card(column).apply {
                    // `it` is the configured device, so each redemption is sent with that device's
                    // hostname together with the chosen credit.
                    creditsCard = CreditsCard(context, credits) { credit -> onRedeem(it.hostname, credit) }
                    addView(creditsCard)
                }
            }
            // Unlike credits, the schedules card is added straight to the column without the
            // purple card frame.
            schedulesCard = MySchedulesCard(context, schedules)
            column.addView(
                schedulesCard,
                LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(20) },
            )
        }
        onSignIn?.let { signIn ->
            column.addView(Button(context).apply {
                text = "Sign in"
                textSize = 16f
                isAllCaps = false
                setTextColor(purple)
                setTypeface(typeface, Typeface.BOLD)
                setPadding(dp(16), dp(8), dp(16), dp(8))
                background = android.graphics.drawable.RippleDrawable(
                    android.content.res.ColorStateList.valueOf(0x22552583),
                    shape(Color.TRANSPARENT, 12),
                    null,
                )
                minHeight = dp(48)
                // Sign-in is shown but disabled while busy.
                isEnabled = !busy
                setOnClickListener { signIn() }
            }, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply {
                gravity = Gravity.CENTER_HORIZONTAL
                topMargin = dp(20)
            })
        }
        // A non-blank message becomes the last card, in red, announced politely to accessibility
        // services.
        if (message.isNotBlank()) {
            card(column).addView(text(message, 14f, red).apply {
                accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
            })
        }
    }

    // Converts dp to pixels by multiplying by the screen density and truncating; for example, 20
    // at density 2.75 gives 55, and 3 at density 1.5 gives 4.5, truncated to 4.
    internal fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    // Rounded fill used for backgrounds and ripple masks; the radius is given in dp. The large 999
    // used for buttons makes the ends fully round.
    private fun shape(color: Int, radius: Int) = GradientDrawable().apply {
        setColor(color)
        cornerRadius = dp(radius).toFloat()
    }

    // The default color is navy and text is regular weight. Every text gets 6dp of vertical
    // padding, which sets the spacing between stacked lines.
    private fun text(
        value: String,
        size: Float,
        color: Int = navy,
        bold: Boolean = false,
    ) = TextView(context).apply {
        text = value
        textSize = size
        setTextColor(color)
        if (bold) setTypeface(typeface, Typeface.BOLD)
        setPadding(0, dp(6), 0, dp(6))
    }

    // Builds a purple rounded frame holding a white inner panel, attaches the frame to parent with
    // a 20dp top margin, and returns the inner panel. Callers therefore add their content to the
    // white area, and the card is already on screen when this returns.
    private fun card(parent: LinearLayout): LinearLayout {
        val content = LinearLayout(context)
        LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            background = shape(purple, 22)
            // The 5dp top padding leaves a purple strip visible above the white panel.
            setPadding(0, dp(5), 0, 0)
            elevation = dp(3).toFloat()
            // Clips the white panel to the purple frame's rounded outline, so its corners cannot
            // spill outside the card.
            clipToOutline = true
            addView(content.apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(24), dp(22), dp(24), dp(24))
                background = shape(Color.WHITE, 22).apply {
                    // cornerRadii takes x/y pairs clockwise from top-left, so the first four
                    // values shape the two top corners and the last four the bottom ones.
                    val outer = dp(17).toFloat()
                    val inner = dp(22).toFloat()
                    // Top corners use a smaller radius than the bottom ones, below the purple top strip.
                    cornerRadii = floatArrayOf(
                        outer, outer, outer, outer,
                        inner, inner, inner, inner,
                    )
                }
            }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
            parent.addView(this, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(20) })
        }
        return content
    }

    // Forwards to the credits card if one was built; otherwise the new content is dropped.
    fun updateCredits(value: CreditsContent) {
        creditsCard?.update(value)
    }

    // Forwards to the schedules card, which exists only when a configured device was given.
    fun updateSchedules(value: ScheduleCardContent) {
        schedulesCard?.update(value)
    }
}
