/*
 * Exposes BloodOxygenEntity's timestamp as a Kotlin property reference object that acts as a
 * KProperty1 getter.
 */
package com.oblafen.ring.ui.health

import com.oblafen.ring.data.local.entity.BloodOxygenEntity
import kotlin.jvm.internal.PropertyReference1Impl

/** Property reference to [BloodOxygenEntity.timestamp]. */
private object BloodOxygenTimestamp : PropertyReference1Impl(BloodOxygenEntity::class.java, "timestamp", "getTimestamp()J", 0) {
    /**
     * The cast is unchecked, so a receiver of any other type throws ClassCastException.
     */
    override fun get(receiver: Any?): Any = (receiver as BloodOxygenEntity).timestamp
}
