/*
 * Maps each ECG diagnosis outcome to a title string resource and a detail string resource.
 */
package com.oblafen.ring.ui.health

import com.oblafen.ring.R

enum class EcgDiagnosisKey(val titleResId: Int, val detailResId: Int) {
    NORMAL(R.string.ecg_diag_normal, R.string.ecg_diag_detail_normal),
    /**
     * INSUFFICIENT, POOR and PENDING take their titles from the ecg_quality strings instead of the
     * ecg_diag ones.
     */
    INSUFFICIENT(R.string.ecg_quality_insufficient, R.string.ecg_diag_detail_insufficient),
    POOR(R.string.ecg_quality_poor, R.string.ecg_diag_detail_poor),
    PENDING(R.string.ecg_quality_pending, R.string.ecg_diag_detail_pending),
    AFIB(R.string.ecg_diag_afib, R.string.ecg_diag_detail_afib),
    PVC(R.string.ecg_diag_pvc, R.string.ecg_diag_detail_pvc),
    PAC(R.string.ecg_diag_pac, R.string.ecg_diag_detail_pac),
    NOISE(R.string.ecg_diag_noise, R.string.ecg_diag_detail_noise),
    BRADYCARDIA(R.string.ecg_diag_bradycardia, R.string.ecg_diag_detail_bradycardia),
    TACHYCARDIA(R.string.ecg_diag_tachycardia, R.string.ecg_diag_detail_tachycardia),
    /**
     * ARRHYTHMIA has no detail text of its own and shows ecg_diag_detail_default.
     */
    ARRHYTHMIA(R.string.ecg_diag_arrhythmia, R.string.ecg_diag_detail_default),
}
