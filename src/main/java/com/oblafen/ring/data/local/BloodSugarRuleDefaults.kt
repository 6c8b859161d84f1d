/*
 * Holds the built-in blood sugar rule settings as JSON text and wraps them into three rule config
 * rows, one per period type, all carrying the same version. The JSON strings are stored as they
 * are in configJson; nothing here parses or checks them, so a malformed edit is not caught in this
 * code.
 */
package com.oblafen.ring.data.local

import com.oblafen.ring.data.local.entity.BloodSugarRuleConfigEntity

object BloodSugarRuleDefaults {
    /**
     * VERSION fills each row's version field, but the localIds spell the version out by hand with
     * underscores, so changing VERSION alone leaves the localIds unchanged.
     */
    const val VERSION = "1.0.0"

    /**
     * One flat JSON object with no nesting; every ratio value lies between 0 and 1, and
     * nightStartHour 22 is larger than nightEndHour 6.
     */
    const val DAILY_CONFIG_JSON = """{"minimumValidCount":3,"minimumValidHours":6,"stableNormalRatio":0.9,"attentionNormalRatio":0.7,"abnormalHighRatio":0.3,"abnormalLowRatio":0.2,"highDataCompleteness":0.9,"mediumDataCompleteness":0.7,"nightStartHour":22,"nightEndHour":6,"maxGapMultiplier":1.5,"supportedSampleIntervals":[30,40,50,60],"continuousHighCount":2,"continuousLowCount":2,"nightLowTrendCount":2,"fluctuationNoneMaxRatio":0.1,"fluctuationMildMaxRatio":0.3,"fluctuationModerateMaxRatio":0.5}"""
    /**
     * Weekly and monthly settings are mostly day counts; weekly maxStableAbnormalDayCount is 0,
     * while the monthly ones pair a count with a ratio.
     */
    const val WEEKLY_CONFIG_JSON = """{"minimumValidDayCount":4,"stableDayCount":5,"maxStableAbnormalDayCount":0,"abnormalDayCount":2,"continuousAttentionOrAbnormalDayCount":3,"abnormalHighRatio":0.3,"abnormalLowRatio":0.2,"continuousHighDayCount":2,"continuousLowDayCount":2}"""
    /**
     * Monthly settings combine abnormalDayCount 5 with abnormalDayRatio 0.25; over 30 days that
     * ratio is 7.5 days.
     */
    const val MONTHLY_CONFIG_JSON = """{"minimumValidDayCount":10,"stableDayRatio":0.7,"stableMaxAbnormalDayRatio":0.1,"abnormalDayCount":5,"abnormalDayRatio":0.25,"abnormalHighRatio":0.3,"abnormalLowRatio":0.2,"continuousHighDayCount":3,"continuousLowDayCount":3}"""

    /**
     * Three rows, one per period: daily, weekly and monthly. With the default now of 0, createdAt
     * and updatedAt are both 0. The unnamed 0L and null arguments fill the constructor parameters
     * that follow description (effectiveAt, expiredAt).
     */
    fun entities(now: Long = 0L): List<BloodSugarRuleConfigEntity> {
        // Each call builds new entity objects, but the localIds are fixed strings, so every call
        // yields the same three ids.
        return listOf(
            BloodSugarRuleConfigEntity(
                localId = "blood_sugar_rule_daily_1_0_0",
                ruleName = "blood_sugar_daily_default",
                ruleType = "daily",
                version = VERSION,
                configJson = DAILY_CONFIG_JSON,
                description = "血糖日汇总默认规则",
                0L,
                null,
                isActive = true,
                createdAt = now,
                updatedAt = now
            ),
            BloodSugarRuleConfigEntity(
                localId = "blood_sugar_rule_weekly_1_0_0",
                ruleName = "blood_sugar_weekly_default",
                ruleType = "weekly",
                version = VERSION,
                configJson = WEEKLY_CONFIG_JSON,
                description = "血糖周聚合默认规则",
                0L,
                null,
                isActive = true,
                createdAt = now,
                updatedAt = now
            ),
            BloodSugarRuleConfigEntity(
                localId = "blood_sugar_rule_monthly_1_0_0",
                ruleName = "blood_sugar_monthly_default",
                ruleType = "monthly",
                version = VERSION,
                configJson = MONTHLY_CONFIG_JSON,
                description = "血糖月聚合默认规则",
                0L,
                null,
                isActive = true,
                createdAt = now,
                updatedAt = now
            )
        )
    }
}
