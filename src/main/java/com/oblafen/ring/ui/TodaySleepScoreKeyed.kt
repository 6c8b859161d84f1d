/*
 * Nests the account-and-address pair with a date key, giving one value that holds all three.
 */
package com.oblafen.ring.ui

import com.oblafen.ring.domain.date.DateKey
import com.oblafen.ring.domain.user.UserAccount

internal fun todaySleepScoreKeyed(
    todaySleepScoreInput: Pair<UserAccount?, String?>,
    dateKey: DateKey
): Pair<Pair<UserAccount?, String?>, DateKey> =
    todaySleepScoreInput to dateKey
