package com.oblafen.ring.data.user

/**
 * read() returns null when no legacy data is stored. A user that cannot be read shows up as a null
 * user field inside the result.
 */
interface LegacyUserDataSource {
    // 读取旧版本本地用户数据
    fun read(): LegacyLocalData?

    // 清除已迁移的旧用户数据
    fun clearMigratedKeys(): Boolean
}
