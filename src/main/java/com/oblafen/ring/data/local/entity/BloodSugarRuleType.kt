/*
 * Holds string codes for daily, weekly and monthly blood sugar rule types.
 */
package com.oblafen.ring.data.local.entity

object BloodSugarRuleType {
    const val DAILY = "daily"
    const val WEEKLY = "weekly"
    const val MONTHLY = "monthly"
}
