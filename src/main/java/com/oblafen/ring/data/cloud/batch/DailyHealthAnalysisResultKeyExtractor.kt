/*
 * Turns an analysis result JSON string into its "selected_content" object written back as text, or
 * null when that object is missing or holds neither a "summary" nor a "suggestion" object.
 */
package com.oblafen.ring.data.cloud.batch

import com.google.gson.JsonObject
import com.google.gson.JsonParser

object DailyHealthAnalysisResultKeyExtractor {

    fun extract(resultJson: String): String? {
        // Malformed JSON is caught by runCatching, so it yields null instead of throwing.
        val selectedContent = runCatching {
            val root = JsonParser.parseString(resultJson).takeIf { it.isJsonObject }?.asJsonObject
            root?.get("selected_content")?.takeIf { it.isJsonObject }?.asJsonObject
        }.getOrNull() ?: return null

        if (!selectedContent.hasContentReference()) {
            return null
        }

        return selectedContent.deepCopy().toString()
    }

    private fun JsonObject.hasContentReference(): Boolean {
        return hasObjectReference("summary") || hasObjectReference("suggestion")
    }

    private fun JsonObject.hasObjectReference(key: String): Boolean {
        val value = get(key) ?: return false
        return !value.isJsonNull && value.isJsonObject
    }
}
