@file:JvmName("DailyHealthAnalysisResultReusePolicyKt")

package com.oblafen.ring.data.health.analysis

import kotlin.text.Regex

/**
 * Strips one or more leading labels of 1 to 20 characters in 【】 or [] brackets, together with any
 * spaces after them.
 */
private val LEADING_ANALYSIS_CATEGORY_REGEX =
    Regex("^([【\\[][^\\]】]{1,20}[】\\]]\\s*)+")

/**
 * Strips one leading run of 2 to 12 CJK ideographs, Latin letters, digits or spaces that ends in a
 * full-width or half-width colon.
 */
private val LEADING_ANALYSIS_TEXT_CATEGORY_REGEX =
    Regex("^[\\u4E00-\\u9FFFA-Za-z0-9\\s]{2,12}[：:]\\s*")

// Trims quotes and leading category labels; returns null when nothing is left.
fun normalizedAnalysisAdviceText(text: String?): String? {
    return text
        ?.trim()
        ?.trim('"', '“', '”')
        ?.replace(LEADING_ANALYSIS_CATEGORY_REGEX, "")
        ?.replace(LEADING_ANALYSIS_TEXT_CATEGORY_REGEX, "")
        ?.trim()
        ?.takeIf { it.isNotEmpty() }
}
