/*
 * Fetches one kind of health history from the ring, chosen by the dataType passed in, and returns
 * the SDK's raw result map. execute switches to the main dispatcher and suspends on a single
 * BleDataResponse callback. A first callback argument of 0 means success, with or without data,
 * and any other value becomes a retryable failure. Exceptions thrown while starting the call are
 * also turned into retryable failures.
 */
package com.oblafen.ring.data.ble.yucheng.commands

import com.oblafen.ring.core.common.DispatcherProvider
import com.oblafen.ring.data.ble.command.RingResult
import com.yucheng.ycbtsdk.YCBTClient
import com.yucheng.ycbtsdk.response.BleDataResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume

/**
 * 健康历史查询命令
 *
 * 支持查询：运动/睡眠/心率/血压/血氧/血压全部历史数据。
 *
 * @param dataType SDK 健康历史数据类型
 */
class YcHealthHistoryCommand(
    private val dataType: Int,
    private val dataName: String,
    private val deviceId: String,
    dispatcherProvider: DispatcherProvider
) : YcHistorySyncCommand<HashMap<*, *>>(dispatcherProvider, TAG) {

    companion object {
        private const val TAG = "YcHealthHistoryCmd"
    }

    override val name = "HealthHistory($dataName)"
    override val sdkCall = formatSdkCall(
        "healthHistoryData",
        "dataType=${formatHealthDataType(dataType, dataName)}"
    )
    /**
     * The hex type is part of the key, so different history types for one device get distinct
     * keys; for example, 1284 adds "504".
     */
    override val deduplicationKey = dedupKey("history_sync", deviceId, Integer.toHexString(dataType))

    override suspend fun execute(): RingResult<HashMap<*, *>> = withContext(Dispatchers.Main) {
        suspendCancellableCoroutine { cont ->
            try {
                YCBTClient.healthHistoryData(dataType, object : BleDataResponse {
                    override fun onDataResponse(type: Int, code: Float, data: HashMap<*, *>?) {
                        // Drops callbacks that arrive after the continuation has resumed or been
                        // cancelled.
                        if (!cont.isActive) return
                        if (type == 0 && data != null) {
                            // The record list is only counted for the log. If "data" is missing or
                            // is not a List, the count is 0 and the map is still returned whole.
                            val records = data["data"] as? List<*>
                            val count = records?.size ?: 0
                            logI("<<< $dataName: 共 $count 条记录")
                            logI("原始数据: $data")
                            cont.resume(RingResult.Success(data))
                        } else if (type == 0 && data == null) {
                            logI("<<< $dataName: 无数据")
                            // An empty reply counts as success with an empty map, not as a
                            // failure.
                            cont.resume(RingResult.Success(hashMapOf<Any, Any>()))
                        } else {
                            val msg = "查询失败: type=$type, code=$code"
                            logW(msg)
                            cont.resume(RingResult.Failed.error(msg, type, retryable = true))
                        }
                    }
                })
            } catch (e: Exception) {
                logE("Exception executing command", e)
                if (cont.isActive) {
                    cont.resume(RingResult.Failed.error(e.message ?: "Unknown error", cause = e, retryable = true))
                }
            }
        }
    }
}
