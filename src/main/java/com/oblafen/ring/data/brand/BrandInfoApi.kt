package com.oblafen.ring.data.brand

/**
 * 品牌信息查询接口
 */
interface BrandInfoApi {
    /**
     * 根据 MAC 地址查询品牌信息
     * @param macAddress MAC 字符串 (如 AA:BB:CC:DD:EE:FF)
     * @return BrandInfo 或 null
     */
    suspend fun getBrandByMac(macAddress: String): BrandInfo?
}
