package com.oblafen.ring.ui

import com.oblafen.ring.domain.date.DateKey
import com.oblafen.ring.domain.user.UserAccount

/** Attaches the date key to an already combined account pair. */
internal class TodaySleepSummaryDatePair {
    /**
     * The pair is nested, not flattened: the date is second and the account is first.first.
     */
    suspend operator fun invoke(
        pair: Pair<UserAccount?, String?>,
        dateKey: DateKey
    ): Pair<Pair<UserAccount?, String?>, DateKey> = pair to dateKey
}
