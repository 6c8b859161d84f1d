package com.oblafen.ring.ui

import com.oblafen.ring.domain.user.UserAccount

/** Combines the current account with its companion value into a pair. */
internal class TodayStepSummaryPair {
    /**
     * A null account is kept as it is, so callers must handle a missing user.
     */
    suspend operator fun invoke(
        account: UserAccount?,
        value: String?
    ): Pair<UserAccount?, String?> = account to value
}
