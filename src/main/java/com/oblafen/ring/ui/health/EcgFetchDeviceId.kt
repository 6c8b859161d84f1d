package com.oblafen.ring.ui.health

import com.oblafen.ring.RingApp

/**
 * Returns the auto-connect device id unchanged, including null.
 */
private suspend fun fetchEcgDeviceId(app: RingApp, userId: Long): String? = loadAutoConnectDeviceId(app, userId)
