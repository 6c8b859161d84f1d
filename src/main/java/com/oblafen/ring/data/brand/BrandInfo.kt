package com.oblafen.ring.data.brand

/**
 * 品牌配置信息
 */
data class BrandInfo(
    val brandName: String,          // 品牌名称
    val model: String,              // 设备型号
    val deviceName: String          // 设备名称
)
