/*
 * Null-tolerant helpers for reading and writing analysis JSON with both org.json and Gson. The
 * readers return null instead of throwing when a key is absent, holds the wrong kind of value, or
 * holds only whitespace. Text goes through cleanAnalysisText, so it is trimmed and blank text
 * counts as missing. AnalysisContentRef parsing builds on these readers. putIfNotNull returns the
 * same object, so writes can be chained.
 */
@file:JvmName("AiAnalysisTextResolverKt")

package com.oblafen.ring.data.health.analysis

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import org.json.JSONObject

/**
 * Accepts numbers, which toInt truncates (2.9 becomes 2), and integer strings such as "7". A
 * string like "7.5", or any other type, yields null.
 */
fun JSONObject.optIntOrNull(key: String): Int? = when {
    !has(key) || isNull(key) -> null
    else -> when (val value = opt(key)) {
        is Number -> value.toInt()
        is String -> value.toIntOrNull()
        else -> null
    }
}

internal fun JSONObject.putIfNotNull(key: String, value: Any?): JSONObject {
    value?.let { put(key, it) }
    return this
}

internal fun JsonObject.firstText(key: String): String? {
    val element = get(key) ?: return null
    return when {
        // Takes the first primitive item that is non-blank after trimming, so ["  ", " hi "] gives
        // "hi".
        element.isJsonArray -> element.asJsonArray.firstNotNullOfOrNull { item ->
            if (!item.isJsonPrimitive) null else cleanAnalysisText(item.asString)
        }
        element.isJsonPrimitive -> cleanAnalysisText(element.asString)
        else -> null
    }
}

internal fun cleanAnalysisText(value: String?): String? = value?.trim()?.takeIf(String::isNotEmpty)
/**
 * A null ref becomes JSONObject.NULL, so the key is still written as an explicit null instead of
 * being left out.
 */
fun AnalysisContentRef?.toNullableJson(): Any = this?.toJson() ?: JSONObject.NULL

fun JSONObject.selectedContentRefs(): Pair<AnalysisContentRef?, AnalysisContentRef?> {
    val selected = optJSONObject("selected_content")
    return AnalysisContentRef.fromJson(selected?.optJSONObject("summary")) to
            AnalysisContentRef.fromJson(selected?.optJSONObject("suggestion"))
}

internal fun JsonObject.stringOrNull(key: String): String? = get(key)
    ?.takeUnless(JsonElement::isJsonNull)
    ?.takeIf(JsonElement::isJsonPrimitive)
    ?.asString
    ?.let(::cleanAnalysisText)

internal fun JsonObject.intOrNull(key: String): Int? = get(key)
    ?.takeUnless(JsonElement::isJsonNull)
    ?.takeIf(JsonElement::isJsonPrimitive)
    ?.runCatching { asInt }
    ?.getOrNull()

internal fun JsonObject.objectOrNull(key: String): JsonObject? = get(key)?.takeIf(JsonElement::isJsonObject)?.asJsonObject

internal fun JsonObject.arrayElementOrNull(key: String, index: Int): JsonElement? {
    val array = get(key)?.takeIf(JsonElement::isJsonArray)?.asJsonArray ?: return null
    // A negative or out-of-range index yields null instead of throwing.
    return if (index >= 0 && index < array.size()) array[index] else null
}
