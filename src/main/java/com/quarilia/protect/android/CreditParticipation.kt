/*
 * Stores per-host credit participation flags in private shared preferences, off by default; save
 * commits asynchronously through apply.
 */
package com.quarilia.protect.android

import android.content.Context

object CreditParticipation {
  private const val STORE = "credit-participation"

  fun enabled(context: Context, host: String): Boolean =
    context.getSharedPreferences(STORE, Context.MODE_PRIVATE).getBoolean(host, false)

  fun save(context: Context, host: String, enabled: Boolean) =
    context.getSharedPreferences(STORE, Context.MODE_PRIVATE).edit().putBoolean(host, enabled).apply()
}
