/*
 * Writes one debug log line under the "MainViewModel" tag that pairs the account's user id with
 * the fields of the given device entity.
 */
package com.oblafen.ring.ui

import com.oblafen.ring.core.logging.AppLogger
import com.oblafen.ring.data.local.entity.DeviceEntity
import com.oblafen.ring.domain.user.UserAccount

internal class CurrentDeviceLogger(
    private val account: UserAccount
) {
    suspend operator fun invoke(entity: DeviceEntity?) {
                // Every field uses a safe call, so a null entity still logs, with each device
                // field printed as null.
                AppLogger.d(
                    "MainViewModel",
                    "currentDevice emit: userId=${account.userId}, deviceId=${entity?.deviceId}, brand=${entity?.brandName}, battery=${entity?.batteryPercent}, isBound=${entity?.isBound}, isAutoConnect=${entity?.isAutoConnectTarget}"
                )
    }
}
