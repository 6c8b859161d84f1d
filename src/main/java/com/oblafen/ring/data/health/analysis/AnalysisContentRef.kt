/*
 * A reference to analysis content: a required source plus optional locating fields, with an
 * optional nested reference in contentRef. toJson writes snake_case keys and omits null fields.
 * The two fromJson overloads read the same keys back from org.json or Gson objects, recursing into
 * content_ref.
 */
package com.oblafen.ring.data.health.analysis

import com.google.gson.JsonObject
import org.json.JSONObject

data class AnalysisContentRef(
    val source: String,
    val ruleKey: String? = null,
    val field: String? = null,
    val index: Int? = null,
    val fallbackKey: String? = null,
    val componentMetric: String? = null,
    val contentRef: AnalysisContentRef? = null,
) {
    /**
     * Because nulls are skipped, parsing the output with fromJson gives back an equal value when
     * source and every string field are non-blank.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("source", source)
        .putIfNotNull("rule_key", ruleKey)
        .putIfNotNull("field", field)
        .putIfNotNull("index", index)
        .putIfNotNull("fallback_key", fallbackKey)
        .putIfNotNull("component_metric", componentMetric)
        .putIfNotNull("content_ref", contentRef?.toJson())

    companion object {
        // Returns null when the object is missing or its source is blank. Absent or blank optional
        // strings become null.
        fun fromJson(json: JSONObject?): AnalysisContentRef? {
            if (json == null) return null
            val source = json.optString("source").takeIf(String::isNotBlank) ?: return null
            return AnalysisContentRef(
                source = source,
                ruleKey = json.optString("rule_key").takeIf(String::isNotBlank),
                field = json.optString("field").takeIf(String::isNotBlank),
                index = json.optIntOrNull("index"),
                fallbackKey = json.optString("fallback_key").takeIf(String::isNotBlank),
                componentMetric = json.optString("component_metric").takeIf(String::isNotBlank),
                contentRef = fromJson(json.optJSONObject("content_ref")),
            )
        }

        // Same mapping through the Gson helpers, which also trim the strings. So " a " becomes "a"
        // here, but stays padded in the org.json overload.
        fun fromJson(json: JsonObject?): AnalysisContentRef? {
            if (json == null) return null
            val source = json.stringOrNull("source") ?: return null
            return AnalysisContentRef(
                source = source,
                ruleKey = json.stringOrNull("rule_key"),
                field = json.stringOrNull("field"),
                index = json.intOrNull("index"),
                fallbackKey = json.stringOrNull("fallback_key"),
                componentMetric = json.stringOrNull("component_metric"),
                contentRef = fromJson(json.objectOrNull("content_ref")),
            )
        }
    }
}
