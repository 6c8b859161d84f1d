/*
 * Pairs the possibly null account and device address unchanged, nulls included.
 */
package com.oblafen.ring.ui

import com.oblafen.ring.domain.user.UserAccount

internal fun todaySleepScoreInput(
    account: UserAccount?,
    deviceAddress: String?
): Pair<UserAccount?, String?> = account to deviceAddress
