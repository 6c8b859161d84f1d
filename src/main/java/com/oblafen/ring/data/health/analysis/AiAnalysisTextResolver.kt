/*
 * Contract for turning a result JSON string into localized analysis text for a given language.
 */
package com.oblafen.ring.data.health.analysis

interface AiAnalysisTextResolver {
    fun resolve(resultJson: String, languageTag: String): LocalizedAnalysisText
}
