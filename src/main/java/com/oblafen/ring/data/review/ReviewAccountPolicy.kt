/*
 * Recognises one fixed review account by email and supplies helpers for its demo data: a two-day
 * report window, a per-user entity id and conversion from epoch milliseconds to a local date.
 */
package com.oblafen.ring.data.review

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

object ReviewAccountPolicy {
    const val EMAIL = "review@reviewer.example"
    const val DEVICE_ID = "D3:71:AD:0F:3D:57"

    /**
     * The email is trimmed and lowercased before comparing; null gives false.
     */
    fun isReviewAccount(email: String?): Boolean {
        return email?.trim()?.lowercase() == EMAIL
    }

    fun shouldPrepare(generateMockData: Boolean): Boolean {
        return generateMockData
    }

    /**
     * Today comes first, then yesterday.
     */
    fun reportDates(today: LocalDate): List<LocalDate> {
        return listOf(today, today.minusDays(1))
    }

    fun demoEntityId(userId: Long): String {
        return "review_${userId}_${DEVICE_ID.replace(":", "")}"
    }

    fun localDateAt(epochMillis: Long, zoneId: ZoneId): LocalDate {
        return Instant.ofEpochMilli(epochMillis).atZone(zoneId).toLocalDate()
    }
}
