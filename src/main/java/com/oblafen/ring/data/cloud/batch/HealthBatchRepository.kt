/*
 * Contract for uploading pending health batches for a local and server device, and for counting
 * how many remain pending.
 */
package com.oblafen.ring.data.cloud.batch

import com.oblafen.ring.data.remote.dto.BatchAckData

interface HealthBatchRepository {
    /**
     * 上传所有待上传的数据批次。
     */
    suspend fun uploadPendingRecords(
        localDeviceId: String,
        serverDeviceId: String
    ): Result<BatchAckData>

    /**
     * 获取待上传数据数量
     */
    suspend fun getPendingCount(): Int
}
