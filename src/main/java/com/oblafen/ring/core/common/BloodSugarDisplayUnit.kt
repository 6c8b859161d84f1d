/*
 * Lists the two units a blood-sugar value can be shown in.
 */
package com.oblafen.ring.core.common

/**
 * 血糖显示单位。
 */
enum class BloodSugarDisplayUnit {
    MMOL_L,
    MG_DL,
}
