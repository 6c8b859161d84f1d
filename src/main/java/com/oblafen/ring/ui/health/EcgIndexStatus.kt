/*
 * Gives each index status, from PENDING through ATTENTION, its own display string resource.
 */
package com.oblafen.ring.ui.health

import com.oblafen.ring.R

private enum class EcgIndexStatus(val resId: Int) {
    PENDING(R.string.ecg_index_pending),
    WEAK(R.string.ecg_index_weak),
    LOW(R.string.ecg_index_low),
    NORMAL(R.string.ecg_index_normal),
    HIGH(R.string.ecg_index_high),
    MILD(R.string.ecg_index_mild),
    ATTENTION(R.string.ecg_index_attention),
}
