/*
 * Groups a day key, language tag and time formatter into one value.
 */
package com.oblafen.ring.ui.health

import com.oblafen.ring.core.common.AppTimeFormatter

internal data class DetailDisplaySettings(
    val dayKey: String,
    val languageTag: String,
    val appTimeFormatter: AppTimeFormatter,
)
