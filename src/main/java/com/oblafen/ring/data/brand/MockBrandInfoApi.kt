/*
 * Serves fixed brand data after a half-second pause; a MAC such as AA:BB:CC:DD:EE:FF lowercases to
 * a missing key, so the default entry comes back.
 */
package com.oblafen.ring.data.brand

import kotlinx.coroutines.delay

/**
 * 模拟品牌信息 API 实现
 */
class MockBrandInfoApi : BrandInfoApi {
    
    private val brandDatabase = mapOf(
        "default" to BrandInfo("哈本", "Ring Pro", "智能戒指"),
        "ring" to BrandInfo("哈本", "Ring Pro", "智能戒指")
    )

    override suspend fun getBrandByMac(macAddress: String): BrandInfo? {
        // 模拟网络延迟
        delay(500)
        
        // 以小写 MAC 为键查询，空值或未命中时返回默认配置
        val key = macAddress.lowercase().takeIf { it.isNotEmpty() } ?: "default"
        return brandDatabase[key] ?: brandDatabase["default"]
    }

}
