/*
 * Exposes HrvEntity's timestamp through a Kotlin property reference object acting as a KProperty1
 * getter.
 */
package com.oblafen.ring.ui.health

import com.oblafen.ring.data.local.entity.HrvEntity
import kotlin.jvm.internal.PropertyReference1Impl

/** Property reference to [HrvEntity.timestamp]. */
private object HrvTimestamp : PropertyReference1Impl(HrvEntity::class.java, "timestamp", "getTimestamp()J", 0) {
    /**
     * The cast is unchecked, so any other receiver type throws ClassCastException.
     */
    override fun get(receiver: Any?): Any = (receiver as HrvEntity).timestamp
}
