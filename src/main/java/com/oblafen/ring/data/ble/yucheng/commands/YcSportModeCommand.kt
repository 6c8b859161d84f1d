/*
 * Sends one sport-mode change (start, pause, resume or stop) to the ring through
 * YCBTClient.appRunMode and turns the SDK callback into a RingResult<Boolean>. The constructor's
 * sportSwitch drives everything else: the lease action reported through SportLeaseBoundCommand,
 * the listed SDK calls, the timeout, and which private sender execute() runs. execute() moves to
 * the main thread and suspends on a cancellable continuation. Each sender resumes that
 * continuation once, from its callback, and guards with cont.isActive so late callbacks are
 * dropped. Resume works in two steps: switch 3 is sent, then switch 4 follows 300 ms later, and
 * the second callback gives the result.
 */
package com.oblafen.ring.data.ble.yucheng.commands

import android.os.Handler
import android.os.Looper
import com.oblafen.ring.core.common.DispatcherProvider
import com.oblafen.ring.data.ble.command.RingCommandPriority
import com.oblafen.ring.data.ble.command.RingOperationType
import com.oblafen.ring.data.ble.command.RingResult
import com.oblafen.ring.data.ble.command.SportLeaseAction
import com.oblafen.ring.data.ble.command.SportLeaseBoundCommand
import com.yucheng.ycbtsdk.YCBTClient
import com.yucheng.ycbtsdk.response.BleDataResponse
import java.util.HashMap
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * 设置运动模式指令（支持开始/暂停/继续/停止）
 *
 * - 功能描述：通过 YCBle 设置设备运动状态，支持 start/pause/resume/stop 四种操作
 * - 去重键：dedupKey("sport", deviceId)
 * - 优先级：HIGH
 *
 * ## 协议调用
 * - `YCBTClient.appRunMode(switch, sportType, callback)`
 * - switch: 0=结束, 1=开始, 2=暂停, 3=继续step1, 4=继续step2
 *
 * ## 支持的运动类型
 * - 0x01: 跑步
 * - 0x03: 骑行
 * - 0x06: 跳绳
 * - 0x08: 健走
 * - 0x1A: 瑜伽
 *
 * @param action 操作标识（仅用于指令名称）
 * @param sportSwitch appRunMode 的 switch 值
 * @param sportType appRunMode 的 sportType 值
 * @param sportName 运动名称（用于日志）
 * @param deviceId 设备 ID
 * @param sportLeaseSessionId 运动租约会话 ID
 * @param dispatcherProvider 注入的 Dispatcher 提供者
 */
class YcSportModeCommand(
    private val action: Int,
    private val sportSwitch: Int,
    private val sportType: Int,
    private val sportName: String,
    private val deviceId: String,
    override val sportLeaseSessionId: String?,
    dispatcherProvider: DispatcherProvider
) : YcBaseCommand<Boolean>(dispatcherProvider, TAG),
    SportLeaseBoundCommand {

    companion object {
        private const val TAG = "YcSportModeCmd"

        // YCBTClient.appRunMode switch 值
        const val SWITCH_STOP = 0
        const val SWITCH_START = 1
        const val SWITCH_PAUSE = 2
        /**
         * SWITCH_RESUME (4) is the public value callers pass for resume. The private value 3 below
         * is sent only as the first step inside resumeSport and is never matched as a sportSwitch.
         */
        const val SWITCH_RESUME = 4
        private const val SWITCH_RESUME_SMART_HEALTH = 3

        // YCBTClient.appRunMode sportType 值
        const val TYPE_RUNNING = 0x01        // 跑步
        const val TYPE_RIDING = 0x03         // 骑行
        const val TYPE_INDOOR_WALKING = 0x11  // 室内步行
        const val TYPE_OUTDOOR_WALKING = 0x10  // 户外步行
        const val TYPE_ROPE_SKIPPING = 0x06  // 跳绳
        const val TYPE_INDOOR_RIDING = 0x13
        const val TYPE_OUTDOOR_RUNNING = 0x0F
        const val TYPE_WALKING = 0x08        // 健走
        const val TYPE_YOGA = 0x1A           // 瑜伽
        const val TYPE_HIKING = 0x1B         // 徒步

        /**
         * Gap between the step-1 and step-2 appRunMode sends in resumeSport. It counts toward the
         * 5 s resume timeout.
         */
        private const val RESUME_SECOND_COMMAND_DELAY_MILLIS = 300L

        /**
         * 根据运动类型返回友好的名称
         */
        fun getSportName(type: Int): String = when (type) {
            // Any type not listed falls through to a generic label that shows the decimal value,
            // so 0x20 gives 运动(32).
            TYPE_RUNNING -> "跑步"
            TYPE_RIDING -> "骑行"
            TYPE_INDOOR_WALKING -> "室内步行"
            TYPE_OUTDOOR_WALKING -> "户外步行"
            TYPE_ROPE_SKIPPING -> "跳绳"
            TYPE_INDOOR_RIDING -> "室内骑行"
            TYPE_OUTDOOR_RUNNING -> "户外跑步"
            TYPE_WALKING -> "健走"
            TYPE_YOGA -> "瑜伽"
            TYPE_HIKING -> "徒步"
            else -> "运动($type)"
        }
    }

    /**
     * Any sportSwitch other than the four public constants, including 3, maps to STOP here, even
     * though execute() rejects it.
     */
    override val sportLeaseAction: SportLeaseAction = when (sportSwitch) {
        SWITCH_STOP -> SportLeaseAction.STOP
        SWITCH_START -> SportLeaseAction.START
        SWITCH_PAUSE -> SportLeaseAction.PAUSE
        SWITCH_RESUME -> SportLeaseAction.RESUME
        else -> SportLeaseAction.STOP
    }

    override val name: String = "SportMode($sportName, switch=$sportSwitch, action=$action)"
    /**
     * Resume lists two entries to match the two sends in resumeSport, and an unsupported switch
     * lists none. toString(16) gives unpadded lowercase hex, so TYPE_YOGA prints as 0x1a and
     * TYPE_RUNNING as 0x1.
     */
    override val sdkCalls: List<String> = when (sportSwitch) {
        SWITCH_STOP -> listOf(
            formatSdkCall("appRunMode", "switch=0x00(结束)", "sportType=0x${sportType.toString(16)}($sportName)")
        )
        SWITCH_START -> listOf(
            formatSdkCall("appRunMode", "switch=0x01(开始)", "sportType=0x${sportType.toString(16)}($sportName)")
        )
        SWITCH_PAUSE -> listOf(
            formatSdkCall("appRunMode", "switch=0x02(暂停)", "sportType=0x${sportType.toString(16)}($sportName)")
        )
        SWITCH_RESUME -> listOf(
            formatSdkCall("appRunMode", "switch=0x03(继续 step1)", "sportType=0x${sportType.toString(16)}($sportName)"),
            formatSdkCall("appRunMode", "switch=0x04(继续 step2)", "sportType=0x${sportType.toString(16)}($sportName)")
        )
        else -> emptyList()
    }
    override val requiresConnected: Boolean = false
    override val operationType: RingOperationType = RingOperationType.REALTIME_SPORT
    /**
     * The key is built only from "sport" and deviceId, so every action and sport type on the same
     * device shares one key.
     */
    override val deduplicationKey: String = dedupKey("sport", deviceId)
    override val priority: RingCommandPriority = RingCommandPriority.HIGH
    /**
     * Stop allows 12 s, start 10 s, and pause and resume 5 s each. Any other switch gets 15 s,
     * though execute() fails such a switch at once.
     */
    override val timeoutMillis: Long = when (sportSwitch) {
        SWITCH_STOP -> 12_000L
        SWITCH_START -> 10_000L
        SWITCH_PAUSE, SWITCH_RESUME -> 5_000L
        else -> 15_000L
    }

    /**
     * Dispatchers.Main is used directly rather than the injected provider, so the SDK calls and
     * the Handler post in resumeSport both start on the main thread.
     */
    override suspend fun execute(): RingResult<Boolean> = withContext(Dispatchers.Main) {
        suspendCancellableCoroutine { cont ->
            try {
                // Each branch hands the continuation to a sender that returns at once. The
                // coroutine stays suspended until an SDK callback resumes it or the command is
                // cancelled.
                when (sportSwitch) {
                    SWITCH_STOP -> stopSport(cont)
                    SWITCH_START -> startSport(cont)
                    SWITCH_PAUSE -> pauseSport(cont)
                    SWITCH_RESUME -> resumeSport(cont)
                    else -> {
                        logE("Unsupported sportSwitch: $sportSwitch")
                        // Fails at once and never calls the SDK; marked non-retryable since
                        // retrying the same switch cannot change the outcome.
                        cont.resume(RingResult.Failed.error(
                            "不支持的 sportSwitch: $sportSwitch",
                            retryable = false
                        ))
                    }
                }
            } catch (e: Exception) {
                logE("Exception executing command", e)
                // Catches exceptions thrown while issuing the SDK call. The isActive check skips
                // the resume if the continuation was already resumed or cancelled.
                if (cont.isActive) {
                    cont.resume(RingResult.Failed.error(e.message ?: "Unknown error", cause = e, retryable = false))
                }
            }
        }
    }

    /**
     * 开始运动
     *
     * YCBTClient.appRunMode(switch=1) → 结果通过回调返回
     */
    private fun startSport(cont: CancellableContinuation<RingResult<Boolean>>) {
        YCBTClient.appRunMode(SWITCH_START, sportType, object : BleDataResponse {
            override fun onDataResponse(resultCode: Int, ratio: Float, resultMap: HashMap<*, *>?) {
                // The callback can arrive after the command was cancelled or timed out. Returning
                // early avoids resuming a continuation that is no longer waiting.
                if (!cont.isActive) return
                val success = resultCode == 0
                val resultDesc = if (success) "开始" else "失败"
                logI("<<< $sportName: $resultDesc (type=$resultCode, code=$ratio, raw=$resultMap)")

                // A non-zero resultCode still yields Success, carrying false, so a device
                // rejection shows up as a value and not as RingResult.Failed.
                cont.resume(RingResult.Success(success))
            }
        })
    }

    /**
     * 暂停运动
     *
     * YCBTClient.appRunMode(switch=2) → 结果通过回调返回
     */
    private fun pauseSport(cont: CancellableContinuation<RingResult<Boolean>>) {
        YCBTClient.appRunMode(SWITCH_PAUSE, sportType, object : BleDataResponse {
            override fun onDataResponse(resultCode: Int, ratio: Float, resultMap: HashMap<*, *>?) {
                // Same guard as in startSport. Any non-zero resultCode gives Success(false).
                if (!cont.isActive) return
                val success = resultCode == 0
                val resultDesc = if (success) "暂停" else "暂停失败"
                logI("<<< $sportName: $resultDesc (type=$resultCode, code=$ratio, raw=$resultMap)")

                cont.resume(RingResult.Success(success))
            }
        })
    }

    /**
     * 继续运动
     *
     * 先发送 appRunMode(switch=3)，延迟后再发送 appRunMode(switch=4)，以第二步的回调作为结果
     */
    private fun resumeSport(cont: CancellableContinuation<RingResult<Boolean>>) {
        // The step-1 callback only logs. It neither checks isActive nor resumes, so its resultCode
        // has no effect on the result or on whether step 2 is sent.
        YCBTClient.appRunMode(SWITCH_RESUME_SMART_HEALTH, sportType, object : BleDataResponse {
            override fun onDataResponse(resultCode: Int, ratio: Float, resultMap: HashMap<*, *>?) {
                val resultDesc = if (resultCode == 0) "继续 step1(0x03) 成功" else "继续 step1(0x03) 失败"
                logI("<<< $sportName: $resultDesc (type=$resultCode, code=$ratio, raw=$resultMap)")
            }
        })

        // Step 2 is scheduled on the main looper no matter how step 1 went. If the command was
        // cancelled during the 300 ms wait, switch 4 is never sent.
        Handler(Looper.getMainLooper()).postDelayed({
            if (!cont.isActive) return@postDelayed
            YCBTClient.appRunMode(SWITCH_RESUME, sportType, object : BleDataResponse {
                override fun onDataResponse(resultCode: Int, ratio: Float, resultMap: HashMap<*, *>?) {
                    // Only this callback resumes the continuation, so a failed step 1 followed by
                    // a successful step 2 returns Success(true).
                    if (!cont.isActive) return
                    val success = resultCode == 0
                    val resultDesc = if (success) "继续 step2(0x04) 成功" else "继续 step2(0x04) 失败"
                    logI("<<< $sportName: $resultDesc (type=$resultCode, code=$ratio, raw=$resultMap)")

                    cont.resume(RingResult.Success(success))
                }
            })
        }, RESUME_SECOND_COMMAND_DELAY_MILLIS)
    }

    /**
     * 结束运动
     *
     * YCBTClient.appRunMode(switch=0) → 结果通过回调返回
     */
    private fun stopSport(cont: CancellableContinuation<RingResult<Boolean>>) {
        YCBTClient.appRunMode(SWITCH_STOP, sportType, object : BleDataResponse {
            override fun onDataResponse(resultCode: Int, ratio: Float, resultMap: HashMap<*, *>?) {
                // Unlike start and pause, stop builds no description string; the success flag is
                // computed inline from resultCode == 0 when resuming.
                if (!cont.isActive) return
                logI("<<< $sportName 已停止 (type=$resultCode, code=$ratio, raw=$resultMap)")

                cont.resume(RingResult.Success(resultCode == 0))
            }
        })
    }
}
