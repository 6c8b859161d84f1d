/*
 * Contract producing an optional comparison sentence from a trend, a score change and a language.
 */
package com.oblafen.ring.data.health.analysis

interface AiComparisonTextProvider {
    fun resolve(trend: String, scoreDelta: Int?, languageTag: String): String?
}
