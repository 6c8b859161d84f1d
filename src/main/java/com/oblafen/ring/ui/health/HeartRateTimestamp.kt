/*
 * Exposes HeartRateEntity's timestamp as a Kotlin property reference object that acts as a
 * KProperty1 getter.
 */
package com.oblafen.ring.ui.health

import com.oblafen.ring.data.local.entity.HeartRateEntity
import kotlin.jvm.internal.PropertyReference1Impl

/** Property reference to [HeartRateEntity.timestamp]. */
private object HeartRateTimestamp : PropertyReference1Impl(HeartRateEntity::class.java, "timestamp", "getTimestamp()J", 0) {
    /**
     * Returns the Long timestamp boxed as Any; a non-HeartRateEntity receiver throws
     * ClassCastException.
     */
    override fun get(receiver: Any?): Any = (receiver as HeartRateEntity).timestamp
}
