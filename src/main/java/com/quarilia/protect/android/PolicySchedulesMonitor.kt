/*
 * Keeps a device's schedule card and credit list fresh by polling on a fixed interval, and runs
 * credit redemption as a check-then-redeem exchange. Network calls run on one single-thread
 * worker, and their results are posted back to the main looper before any field changes. A
 * generation counter, bumped by start and stop, and a request counter, bumped when a redemption is
 * cancelled, let late worker results be recognised and dropped. Nothing polls until start is
 * called, close ends the monitor for good, and onChange fires after each visible state change.
 */
package com.quarilia.protect.android

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The default interval is 300,000 ms (5 × 60,000); creditApi, reportConnection and fetch can be
 * replaced to swap the worker calls.
 */
internal class PolicySchedulesMonitor(
    private val context: Context,
    private val onChange: () -> Unit,
    private val intervalMs: Long = 5 * 60_000L,
    private val creditApi: PolicyCreditsApi = PolicyCredits,
    private val reportConnection: (Context) -> Unit = {
        MobileConnectionReporter.observe(it, DnsVpnStatus.current, force = true)
    },
    private val fetch: (Context) -> Pair<String, ScheduleCardContent> = PolicySchedules::load,
) {
    private val main = Handler(Looper.getMainLooper())
    private val worker = Executors.newSingleThreadExecutor()
    private var active = false
    private var closed = false
    // A worker result is applied only if the generation it captured is still the current one.
    private var generation = 0
    // True while a poll's worker job is outstanding, so a tick during a slow load does not queue a
    // second fetch.
    private var busy = false
    // Null after a failed fetch, in which case contentFor returns the stored content for any host.
    private var hostname: String? = null
    private var content = ScheduleCardContent.loading()
    private var creditsHost: String? = null
    private var credits = CreditsContent.loading()
    private var redemptionState = CreditRedemptionState.IDLE
    // Any in-flight check or redeem that captured an older value fails the current() test.
    private var creditRequest = 0
    var confirmation: CreditConfirmation? = null
        private set
    // Turning credits off cancels any redemption, and any change while running and not busy
    // triggers an immediate poll instead of waiting up to intervalMs.
    var creditsEnabled = false
        set(enabled) {
            if (field == enabled) return
            field = enabled
            if (!enabled) invalidateRedemption()
            if (active && !busy) {
                // Removing the pending tick first keeps a single self-rescheduling poll chain.
                main.removeCallbacks(poll)
                main.post(poll)
            }
        }

    // Content cached for host A, asked for with host B, yields loading().
    fun contentFor(host: String): ScheduleCardContent =
        if (hostname != null && hostname != host) ScheduleCardContent.loading() else content
    // The live redemptionState is copied into the returned value, so the stored credits never
    // carry it.
    fun creditsFor(host: String): CreditsContent =
        if (creditsHost != null && creditsHost != host) CreditsContent.loading()
        else credits.copy(redemptionState = redemptionState)

    // Calls made while stopped, disabled, mid-redemption or for an ineligible credit are silently
    // ignored.
    fun redeem(host: String, credit: AvailableCredit) {
        if (!active || closed || !creditsEnabled || redemptionState != CreditRedemptionState.IDLE ||
            !eligible(host, credit)
        ) return
        val request = ++creditRequest
        val snapshotGeneration = generation
        redemptionState = CreditRedemptionState.CHECKING
        // Clears an earlier error so only this attempt's outcome is shown.
        credits = credits.copy(message = null)
        onChange()
        worker.execute {
            val result = runCatching { creditApi.check(context, host, credit) }
            main.post {
                // Drops the result if the monitor stopped, credits were disabled, a newer request
                // superseded this one or the credits host changed meanwhile.
                if (!current(request, snapshotGeneration, host)) return@post
                result.onSuccess { check ->
                    if (check.requiresConfirmation) {
                        redemptionState = CreditRedemptionState.AWAITING_CONFIRMATION
                        confirmation = CreditConfirmation(host, credit, check)
                        onChange()
                    } else performRedemption(host, credit, request, snapshotGeneration)
                }.onFailure {
                    redemptionState = CreditRedemptionState.IDLE
                    credits = credits.copy(
                        message = "Couldn’t check this credit. Nothing was redeemed. Please try again.",
                    )
                    onChange()
                }
            }
        }
    }

    fun confirmRedemption(pending: CreditConfirmation, accepted: Boolean) {
        // Identity comparison: only the exact confirmation object currently held is honoured, so a
        // stale dialog after a cancellation does nothing.
        if (confirmation !== pending) return
        confirmation = null
        // Declining, or the credit becoming ineligible while the dialog was open, returns to IDLE
        // without calling redeem.
        if (!accepted || !active || closed || !creditsEnabled ||
            !eligible(pending.host, pending.credit)
        ) {
            redemptionState = CreditRedemptionState.IDLE
            onChange()
            return
        }
        performRedemption(pending.host, pending.credit, creditRequest, generation)
    }

    // A null active credit counts as 0 ms remaining, so it does not block redemption.
    private fun eligible(host: String, credit: AvailableCredit): Boolean =
        creditsHost == host && credits.available.contains(credit) && credit.matchesPolicy &&
            (credits.active?.remainingMs() ?: 0L) == 0L

    private fun current(request: Int, snapshot: Int, host: String): Boolean =
        !closed && active && creditsEnabled && creditRequest == request &&
            generation == snapshot && creditsHost == host

    private fun performRedemption(host: String, credit: AvailableCredit, request: Int, snapshot: Int) {
        redemptionState = CreditRedemptionState.REDEEMING
        onChange()
        worker.execute {
            val result = runCatching { creditApi.redeem(context, host, credit) }
            main.post {
                if (!current(request, snapshot, host)) return@post
                redemptionState = CreditRedemptionState.IDLE
                // On success the credit is removed by id and the returned one becomes active; on
                // failure the list is kept and only a message is set.
                credits = result.fold(
                    onSuccess = { activeCredit ->
                        CreditsContent(
                            credits.available.filterNot { it.id == credit.id },
                            activeCredit,
                        )
                    },
                    onFailure = {
                        credits.copy(
                            message = "Couldn’t confirm redemption. Try again or wait for the next refresh.",
                        )
                    },
                )
                onChange()
            }
        }
    }

    private fun invalidateRedemption() {
        creditRequest++
        confirmation = null
        redemptionState = CreditRedemptionState.IDLE
    }
    // Each run schedules the next tick first, so polling continues even when this tick is skipped
    // as busy.
    private val poll: Runnable = object : Runnable {
        override fun run() {
            if (!active || closed) return
            main.postDelayed(this, intervalMs)
            if (busy) return
            busy = true
            val snapshot = generation
            // Captured on the main thread before queuing; credits are not reloaded during a
            // redemption so a refresh cannot replace the list it works on.
            val refreshCredits = creditsEnabled && redemptionState == CreditRedemptionState.IDLE
            worker.execute {
                // Connection reporting failures are ignored.
                runCatching { reportConnection(context) }
                val result = runCatching { fetch(context) }
                val creditResult = if (refreshCredits) runCatching {
                    creditApi.load(context)
                } else null
                main.post {
                    // Cleared before the early returns so a later start can poll again.
                    busy = false
                    if (closed || !active) return@post
                    if (snapshot != generation) {
                        // The generation changed while loading; drop this result and poll again.
                        main.removeCallbacks(poll)
                        main.post(poll)
                        return@post
                    }
                    result.onSuccess { (host, next) ->
                        hostname = host
                        content = next
                    }.onFailure { error ->
                        hostname = null
                        // An error message of "enrollment" or "authorization" selects the sign-in
                        // prompt; anything else gets the generic retry text.
                        content = ScheduleCardContent(
                            message = if (error.message == "enrollment" || error.message == "authorization") {
                                "Sign in to update this device’s authorization."
                            } else {
                                "Schedules are unavailable. We’ll check again automatically in 5 minutes."
                            },
                        )
                    }
                    // Checked again because a redemption may have started after the job was
                    // queued; its state then wins and the loaded credits are discarded.
                    if (redemptionState == CreditRedemptionState.IDLE) {
                        creditResult?.onSuccess { (host, next) ->
                            creditsHost = host
                            credits = next
                        }?.onFailure { error ->
                            if (error.message in listOf("setup", "enrollment", "authorization")) {
                                credits = CreditsContent(
                                    message = "Credits are unavailable for this device.",
                                )
                                creditsHost = null
                            } else {
                                // Keeps the active credit through a transient failure but drops
                                // the available list.
                                credits = CreditsContent(
                                    active = credits.active,
                                    message = "Couldn’t check credits. We’ll retry automatically.",
                                )
                            }
                        }
                    }
                    onChange()
                }
            }
        }
    }
    // Ignored while running or after close; the generation bump invalidates jobs queued before a
    // previous stop.
    fun start() {
        if (active || closed) return
        active = true
        generation++
        main.post(poll)
    }
    // Can be followed by start again; any job already queued is discarded on return by the active
    // check.
    fun stop() {
        active = false
        invalidateRedemption()
        generation++
        main.removeCallbacks(poll)
    }
    // Permanent, since closed blocks start; shutdownNow interrupts the worker and abandons queued
    // jobs.
    fun close() {
        stop()
        closed = true
        worker.shutdownNow()
    }
}
