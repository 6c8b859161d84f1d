package com.oblafen.ring.data.user

/**
 * read() never returns null. A missing user shows up as a null user field inside the result.
 */
interface LegacyUserDataSource {
    // 读取旧版本本地用户数据
    fun read(): LegacyLocalData

    // 清除已迁移的旧用户数据
    fun clearMigratedKeys(): Boolean
}
