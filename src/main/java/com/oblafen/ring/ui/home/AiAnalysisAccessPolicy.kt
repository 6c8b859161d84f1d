/*
 * Decides whether AI analysis is allowed, using a review-account check and a normalized device ID
 * compared against one fixed value.
 */
package com.oblafen.ring.ui.home

import com.oblafen.ring.core.common.MacAddressNormalizer
import com.oblafen.ring.data.review.ReviewAccountPolicy

object AiAnalysisAccessPolicy {
    // Review accounts and this specific device never get AI analysis.
    fun isExcluded(email: String?, deviceId: String?): Boolean =
        ReviewAccountPolicy.isReviewAccount(email) ||
            MacAddressNormalizer.normalize(deviceId) ==
                "D3:71:AD:0F:3D:57"

    /**
     * A connected ring is required, and exclusion overrides it, so excluded accounts never see
     * analysis.
     */
    fun isVisible(
        hasConnectedRing: Boolean,
        email: String?,
        deviceId: String?,
    ): Boolean = hasConnectedRing && !isExcluded(email, deviceId)
}
