/*
 * Lists the two units a distance can be shown in.
 */
package com.oblafen.ring.core.common

/**
 * 距离显示单位。
 */
enum class DistanceDisplayUnit {
    KILOMETER,
    MILE,
}
