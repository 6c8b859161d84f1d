/*
 * Looks up stored health rule configs for the requested metric types and keeps those whose JSON
 * condition holds against a snapshot map of field values. evaluate loads rules from
 * HealthRuleConfigDao on the IO dispatcher and passes each rule's conditionJson to matchCondition.
 * matchCondition chooses AND or OR combining and hands the item array to matchItems. Each item
 * names a field, an operator and a value, and compareValues dispatches on the operator to numeric,
 * equality or range checks.
 */
package com.oblafen.ring.data.health.engine

import com.oblafen.ring.data.local.dao.HealthRuleConfigDao
import com.oblafen.ring.data.local.entity.HealthRuleConfigEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class RuleEngine(
    private val healthRuleConfigDao: HealthRuleConfigDao
) {
    /**
     * A blank metricType returns an empty list, because the list overload drops blank types.
     */
    suspend fun evaluate(snapshot: Map<String, Any?>, metricType: String): List<HealthRuleConfigEntity> {
        return evaluate(snapshot, listOf(metricType))
    }

    suspend fun evaluate(snapshot: Map<String, Any?>, metricTypes: List<String>): List<HealthRuleConfigEntity> = withContext(Dispatchers.IO) {
        // Blank and repeated types are removed, so the DAO is queried once per distinct type.
        val distinctMetricTypes = metricTypes
            .filter { it.isNotBlank() }
            .distinct()
        // A rule returned under several metric types is kept once, the first one seen per ruleKey.
        val rules = distinctMetricTypes
            .flatMap { metricType -> healthRuleConfigDao.getRulesByMetricType(metricType) }
            .distinctBy { it.ruleKey }
        rules.filter { rule ->
            try {
                matchCondition(snapshot, rule.conditionJson)
            } catch (e: Exception) {
                false
            }
        }
    }

    internal fun matchCondition(snapshot: Map<String, Any?>, conditionJson: String): Boolean {
        val trimmed = conditionJson.trim()
        if (trimmed.isEmpty()) return false
        // A bare array, such as [{"field":"hr","op":">","value":100}], is treated as
        // all-must-match.
        return if (trimmed.startsWith("[")) {
            matchItems(snapshot, JSONArray(trimmed), allMustMatch = true)
        } else {
            val json = JSONObject(trimmed)
            val items = json.optJSONArray("items")
            if (items != null) {
                // logic defaults to AND, and any other string, such as "OR", makes one matching
                // item enough.
                matchItems(snapshot, items, json.optString("logic", "AND").equals("AND", ignoreCase = true))
            } else {
                // Without items, "all" is checked before "any", and an object with neither never
                // matches.
                json.optJSONArray("all")?.let { return matchItems(snapshot, it, allMustMatch = true) }
                json.optJSONArray("any")?.let { return matchItems(snapshot, it, allMustMatch = false) }
                false
            }
        }
    }

    private fun matchItems(
        snapshot: Map<String, Any?>,
        items: JSONArray,
        allMustMatch: Boolean
    ): Boolean {
        // An empty array is false even under AND, where all() on an empty list would return true.
        if (items.length() == 0) return false
        val results = (0 until items.length()).map { index ->
            val item = items.getJSONObject(index)
            val field = item.optString("field")
            // "op" is read only when "operator" is absent.
            val operator = item.optString("operator", item.optString("op"))
            val compareValue = item.opt("value")
            // A field that is missing from the snapshot or mapped to null makes that item false.
            snapshot[field]?.let { fieldValue ->
                compareValues(
                    fieldValue = fieldValue,
                    operator = operator,
                    compareValue = compareValue
                )
            } ?: false
        }
        return if (allMustMatch) {
            results.all { it }
        } else {
            results.any { it }
        }
    }

    private fun compareValues(fieldValue: Any, operator: String, compareValue: Any?): Boolean {
        // A missing "value" key makes the item fail for every operator.
        if (compareValue == null) return false
        return when (operator) {
            ">" -> compareNumeric(fieldValue, compareValue) { left, right -> left > right }
            ">=" -> compareNumeric(fieldValue, compareValue) { left, right -> left >= right }
            "<" -> compareNumeric(fieldValue, compareValue) { left, right -> left < right }
            "<=" -> compareNumeric(fieldValue, compareValue) { left, right -> left <= right }
            "==", "=", "eq" -> equalsValue(fieldValue, compareValue)
            "!=", "ne" -> !equalsValue(fieldValue, compareValue)
            "between" -> if (compareValue is JSONArray) {
                // The value must be a [min, max] array. For example, 85 with [60, 100] matches,
                // and a non-numeric bound yields false.
                isBetweenNumeric(
                    fieldValue = toDouble(fieldValue),
                    min = toDouble(compareValue.opt(0)),
                    max = toDouble(compareValue.opt(1))
                )
            } else {
                false
            }
            else -> false
        }
    }

    // Numeric comparison when both sides are numbers, otherwise trimmed case-insensitive text comparison.
    private fun equalsValue(fieldValue: Any, compareValue: Any?): Boolean {
        val left = toDouble(fieldValue)
        val right = toDouble(compareValue)
        // For example, 72 and "72.0" are equal, because both become 72.0.
        if (left != null && right != null) return left == right
        return fieldValue.toString().trim().equals(compareValue?.toString()?.trim(), ignoreCase = true)
    }

    private fun compareNumeric(
        fieldValue: Any,
        compareValue: Any,
        predicate: (Double, Double) -> Boolean
    ): Boolean {
        // A non-numeric side, such as "high", makes every ordering comparison false.
        val left = toDouble(fieldValue) ?: return false
        val right = toDouble(compareValue) ?: return false
        return predicate(left, right)
    }

    private fun toDouble(value: Any?): Double? = when (value) {
        is Number -> value.toDouble()
        is String -> value.toDoubleOrNull()
        else -> null
    }

    // When min > max the range wraps around, so values outside (max, min) match.
    internal fun isBetweenNumeric(fieldValue: Double?, min: Double?, max: Double?): Boolean {
        if (fieldValue == null || min == null || max == null) return false
        // For example, with min 22 and max 6, the value 23 matches and the value 12 does not.
        return if (min <= max) fieldValue in min..max else fieldValue >= min || fieldValue <= max
    }
}
