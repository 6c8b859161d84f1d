package com.oblafen.ring.ui.health

import com.oblafen.ring.RingApp

/**
 * Returns resolveEcgDeviceId's result unchanged, including null.
 */
private suspend fun fetchEcgDeviceId(app: RingApp, userId: Long): String? = resolveEcgDeviceId(app, userId)
