/*
 * Holds the user's profile entries and derives BMI from height in centimetres, recomputing it on
 * every read, then buckets that BMI into a category.
 */
package com.oblafen.ring.ui.common

data class RingUserInfoFormValues(
    val nickname: String,
    val height: Int,
    val weight: Int,
    val sex: Int,
    val age: Int,
    val skinColor: Int,
) {
    val bmi: Float
        get() {
            val heightMeters = height / 100f
            // Example: height 170 and weight 65 give 65 / 2.89 ≈ 22.5, which is Normal.
            return if (heightMeters <= 0f) 0f else weight / (heightMeters * heightMeters)
        }

    val bmiCategory: BmiCategory
        get() = when {
            bmi >= 0f && bmi < 18.5f -> BmiCategory.Thin
            bmi >= 18.5f && bmi < 24.0f -> BmiCategory.Normal
            bmi >= 24.0f && bmi < 28.0f -> BmiCategory.Overweight
            else -> BmiCategory.Obese
        }
}
