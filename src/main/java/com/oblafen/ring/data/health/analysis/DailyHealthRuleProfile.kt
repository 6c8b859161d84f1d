/*
 * Turns a stored user profile into rule inputs: age as is, sex as a code and a label, and BMI with
 * its band.
 */
package com.oblafen.ring.data.health.analysis

import com.oblafen.ring.data.local.entity.UserProfileEntity

data class DailyHealthRuleProfile(
    val age: Int?,
    val genderCode: Int?,
    val genderText: String?,
    val bmi: Double?,
    val obesityText: String?,
) {
    companion object {
        fun from(entity: UserProfileEntity): DailyHealthRuleProfile {
            // BMI stays null when either value is missing or not above zero, so the division never
            // sees a zero height.
            val bmi = if ((entity.heightCm ?: 0) > 0 && (entity.weightKg ?: 0) > 0) {
                // For example, 170 cm and 65 kg give 65 / (1.7 × 1.7) ≈ 22.5, which falls in the
                // normal band.
                val heightMeters = entity.heightCm!! / 100.0
                entity.weightKg!! / (heightMeters * heightMeters)
            } else {
                null
            }

            return DailyHealthRuleProfile(
                age = entity.age,
                genderCode = when (entity.sex) {
                    0 -> 1
                    1 -> 2
                    else -> null
                },
                genderText = when (entity.sex) {
                    0 -> "male"
                    1 -> "female"
                    else -> null
                },
                bmi = bmi,
                obesityText = bmi?.let { bmiValue ->
                    when {
                        bmiValue < 18.5 -> "偏瘦"
                        bmiValue < 24.0 -> "normal"
                        bmiValue < 28.0 -> "超重"
                        else -> "obese"
                    }
                },
            )
        }
    }
}
