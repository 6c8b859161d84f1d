/*
 * Extension that passes the account and token hint to syncCloudProfileForPendingUserInfo and
 * returns its Boolean result.
 */
package com.oblafen.ring

import com.oblafen.ring.domain.user.UserAccount

internal suspend fun RingApp.syncCloudProfile(
    account: UserAccount,
    tokenHint: String,
): Boolean {
    return syncCloudProfileForPendingUserInfo(account, tokenHint)
}
