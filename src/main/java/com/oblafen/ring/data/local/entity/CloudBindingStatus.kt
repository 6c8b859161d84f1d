/*
 * Integer codes for a cloud binding's progress, from unbound to failed.
 */
package com.oblafen.ring.data.local.entity

/** 云端绑定状态常量。 */
object CloudBindingStatus {
    const val UNBOUND = 0
    const val BINDING = 1
    const val BOUND = 2
    const val BIND_FAILED = 3
}
