package com.oblafen.ring.data.ble.command

import com.oblafen.ring.data.ble.model.BleConnectionState

/** 判断连接状态是否为已连接。 */
internal fun BleConnectionState.isConnected(): Boolean = this is BleConnectionState.Connected
