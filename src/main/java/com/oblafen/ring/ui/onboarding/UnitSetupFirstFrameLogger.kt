/*
 * Frame callback that logs how long the first frame took after a captured timestamp.
 */
package com.oblafen.ring.ui.onboarding

import android.os.SystemClock
import com.oblafen.ring.core.logging.AppLogger

private class UnitSetupFirstFrameLogger(
    private val composedAt: Long
) : (Long) -> Unit {
    /**
     * The frame time argument is ignored; the cost is the current elapsedRealtime minus
     * composedAt, so composedAt must come from the same clock (1200 − 1000 gives 200ms).
     */
    override fun invoke(frameTime: Long) {
        // 首帧耗时日志
        AppLogger.i(
            "Onboarding",
            "PERF UnitSetup first frame cost=${SystemClock.elapsedRealtime() - composedAt}ms"
        )
    }
}
