package com.oblafen.ring.data.ble.yucheng

/**
 * Realtime sport packets are accepted only while a sport session is active.
 */
fun shouldAcceptSportRealtimePacket(activeSport: Boolean): Boolean = activeSport
