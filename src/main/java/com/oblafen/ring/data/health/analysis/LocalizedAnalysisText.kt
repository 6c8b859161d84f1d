/*
 * Groups one analysis's localized summary, suggestion and comparison text.
 */
package com.oblafen.ring.data.health.analysis

data class LocalizedAnalysisText(
    val summary: String?,
    val suggestion: String?,
    val comparison: String?
) {
    /**
     * Joins summary and suggestion with a newline and drops an exact repeat; the comparison is
     * left out, and blank output gives null.
     */
    fun combinedText(): String? =
        listOfNotNull(summary, suggestion)
            .distinct()
            .joinToString(separator = "\n")
            .takeIf { it.isNotBlank() }
}
