package com.oblafen.ring.core.common

/**
 * 尿酸显示单位：µmol/L 或 mg/dL。
 */
enum class UricAcidDisplayUnit {
    /**
     * UnitFormatter defaults to 0 fraction digits for UMOL_L and 1 for MG_DL.
     */
    UMOL_L,
    MG_DL,
}
