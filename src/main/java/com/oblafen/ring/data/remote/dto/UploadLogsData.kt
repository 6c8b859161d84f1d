/*
 * Pairs a log record ID with the stored object's path, each mapped to a Gson JSON key.
 */
package com.oblafen.ring.data.remote.dto

import com.google.gson.annotations.SerializedName

data class UploadLogsData(
    // 日志记录主键
    @SerializedName("logId")
    val logId: String,

    // 存储中的对象路径
    @SerializedName("storagePath")
    val storagePath: String
)
