package com.oblafen.ring.data.ble.command

/**
 * Sport lease action (phase of a sport session lifecycle).
 */
enum class SportLeaseAction { START, PAUSE, RESUME, STOP }
