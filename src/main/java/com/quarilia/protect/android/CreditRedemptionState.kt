/*
 * Phases of a credit redemption: idle, checking, awaiting confirmation and redeeming.
 */
package com.quarilia.protect.android

enum class CreditRedemptionState { IDLE, CHECKING, AWAITING_CONFIRMATION, REDEEMING }
