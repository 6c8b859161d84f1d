/*
 * Turns plain Kotlin values into Gson trees for an analysis result and reads loosely typed map
 * values back. Advice text goes through normalizedAnalysisAdviceText before it is kept.
 */
@file:JvmName("DailyHealthAnalysisResultBuilderKt")

package com.oblafen.ring.data.health.analysis

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive

/**
 * A null text gives an empty array, not an array holding JSON null.
 */
internal fun toSingleJsonArray(text: String?): JsonArray {
    return JsonArray().also { array ->
        text?.let { array.add(it) }
    }
}

internal fun toJsonArray(values: List<String>): JsonArray {
    return JsonArray().also { array ->
        values.forEach { array.add(it) }
    }
}

internal fun toJsonObject(values: Map<String, Any?>): JsonObject =
    JsonObject().also { json ->
        values.forEach { (key, value) ->
            json.add(key, value.toJsonElement())
        }
    }

/**
 * Types other than null, Boolean, Number and String are stored as their toString() text, so they
 * do not come back as structured JSON.
 */
private fun Any?.toJsonElement(): JsonElement = when (this) {
    null -> JsonNull.INSTANCE
    is Boolean -> JsonPrimitive(this)
    is Number -> JsonPrimitive(this)
    is String -> JsonPrimitive(this)
    else -> JsonPrimitive(toString())
}

/**
 * Numbers are truncated by toInt, so 3.9 gives 3. A string such as "12a" or any other type gives
 * null.
 */
internal fun Map<String, Any?>.intValue(key: String): Int? = when (val value = this[key]) {
    is Number -> value.toInt()
    is String -> value.toIntOrNull()
    else -> null
}

internal fun cleanText(text: String?): String? {
    return normalizedAnalysisAdviceText(text)
}

internal fun addStrings(target: MutableSet<String>, element: JsonElement?) {
    // Input that is not an array is ignored. Items that are not primitives or that normalize to
    // null are skipped, and the set drops duplicates.
    val array = element?.takeIf { it.isJsonArray }?.asJsonArray ?: return
    array.forEach { item ->
        cleanText(item.takeIf { it.isJsonPrimitive }?.asString)?.let { target.add(it) }
    }
}

internal fun AnalysisContentRef.toGsonJson(): JsonObject =
    JsonObject().also { json ->
        json.addProperty("source", source)
        // Optional fields are left out when null instead of being written as JSON null. A nested
        // reference is written recursively under content_ref.
        ruleKey?.let { json.addProperty("rule_key", it) }
        field?.let { json.addProperty("field", it) }
        index?.let { json.addProperty("index", it) }
        fallbackKey?.let { json.addProperty("fallback_key", it) }
        componentMetric?.let { json.addProperty("component_metric", it) }
        contentRef?.let { json.add("content_ref", it.toGsonJson()) }
    }
