/*
 * Ties each legal page to a route value, an HTML file name and a title string; fromRoute maps a
 * route argument back to its page.
 */
package com.oblafen.ring.ui.profile.privacy

import androidx.annotation.StringRes
import com.oblafen.ring.R

enum class LegalDocument(
    val routeValue: String,
    val fileName: String,
    @StringRes val titleRes: Int,
) {
    USER_AGREEMENT("user-agreement", "user-agreement.html", R.string.auth_user_agreement),
    PRIVACY_POLICY("privacy-policy", "privacy-policy.html", R.string.auth_privacy_policy);

    companion object {
        fun fromRoute(value: String?): LegalDocument? {
            // Null or unmatched values give null.
            return entries.firstOrNull { it.routeValue == value }
        }
    }
}
