/*
 * Bundles the account, device, foreground flag, date key and language into a HomeAiInput.
 */
package com.oblafen.ring.ui

import com.oblafen.ring.data.user.UnitSettings
import com.oblafen.ring.domain.date.DateKey
import com.oblafen.ring.domain.user.UserAccount

internal class HomeAiInputFactory {
    suspend operator fun invoke(
        account: UserAccount?,
        deviceId: String?,
        isForeground: Boolean,
        currentDateKey: DateKey,
        unitSettings: UnitSettings
    ): HomeAiInput {
        // A null account gives a null user id, and only the language tag is taken from the unit
        // settings. The arguments are passed by position, so their order must match HomeAiInput's
        // constructor.
        return HomeAiInput(
            account?.userId?.toString(),
            deviceId,
            isForeground,
            currentDateKey,
            unitSettings.languageTag
        )
    }
}
