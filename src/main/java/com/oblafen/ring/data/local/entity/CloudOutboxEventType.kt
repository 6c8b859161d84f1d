/*
 * Event type names for cloud outbox rows; each value equals its constant name, so stored rows read
 * plainly.
 */
package com.oblafen.ring.data.local.entity

/** local 观测面事件类型。 */
object CloudOutboxEventType {
    const val APP_STATE = "APP_STATE"
    const val PROFILE = "PROFILE"
    const val HEALTH_SETTINGS = "HEALTH_SETTINGS"
    const val DEVICE_UPDATE = "DEVICE_UPDATE"
    const val CONNECTION_EVENT = "CONNECTION_EVENT"
    const val BLOOD_SUGAR_CALIBRATION = "BLOOD_SUGAR_CALIBRATION"
    const val BP_CALIBRATION = "BP_CALIBRATION"
}
