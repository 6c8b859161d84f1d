/*
 * Three status levels; renaming a constant changes the lowercase string stored for it.
 */
package com.oblafen.ring.core.common

/**
 * 单次测量指标（尿酸、血脂）的状态；name.lowercase() 即存储的状态字符串。
 */
enum class SpotMetricStatus {
    LOW,
    NORMAL,
    HIGH,
}
