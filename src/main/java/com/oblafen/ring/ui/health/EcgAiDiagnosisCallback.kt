/*
 * Resumes a waiting coroutine with the SDK's AI diagnosis result, which may be null.
 */
package com.oblafen.ring.ui.health

import com.yucheng.ycbtsdk.bean.AIDataBean
import com.yucheng.ycbtsdk.response.BleAIDiagnosisResponse
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

/** 将戒指 SDK 的 AI 诊断回调结果交给协程。 */
internal class EcgAiDiagnosisCallback(
    private val continuation: CancellableContinuation<AIDataBean?>,
) : BleAIDiagnosisResponse {
    override fun onAIDiagnosisResponse(aiDataBean: AIDataBean?) {
        // Ignores callbacks after cancellation or an earlier resume, because resuming again would
        // throw.
        if (continuation.isActive) {
            continuation.resume(aiDataBean)
        }
    }
}
