/*
 * Lambda reading an HRV record's deviceId, shaped like a key selector.
 */
package com.oblafen.ring.data.repository

import com.oblafen.ring.data.local.entity.HrvEntity

private val HrvDeviceIdKey = { it: HrvEntity -> it.deviceId }
