/*
 * Lists the reasons a daily metric can be skipped, each with a fixed string in rawValue.
 */
package com.oblafen.ring.data.health.analysis

enum class DailyHealthMetricSkipReason(val rawValue: String) {
    CAPABILITY_UNSUPPORTED("capability_unsupported"),
    INSUFFICIENT_DATA("insufficient_data"),
    NOT_READY("not_ready"),
}
