/*
 * Groups the user and device ids, foreground flag, current date key and language tag.
 */
package com.oblafen.ring.ui

import com.oblafen.ring.domain.date.DateKey

internal data class HomeAiInput(
    val userId: String?,
    val deviceId: String?,
    val isForeground: Boolean,
    val currentDateKey: DateKey,
    val languageTag: String,
)
