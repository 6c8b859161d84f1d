/*
 * Turns filtered ECG sample lists into two scaled, clamped series. The display series averages
 * each group of three samples. The report series drops an opening warmup window. It scales samples
 * directly when a short list stays within the report range, and otherwise runs every sample
 * through the SDK's AITools, which is initialised on each such call.
 */
package com.oblafen.ring.data.ble.yucheng

import com.yucheng.ycbtsdk.AITools

internal object YcEcgWaveformProcessor {
    const val WARMUP_DRAW_SAMPLES = 200
    const val REPORT_WARMUP_DROP_COUNT = 750
    const val MIN_VALID_SAMPLES_FOR_RESULT = 2800

    const val REPORT_NATIVE_THRESHOLD = 6250
    const val DRAW_GROUP_SIZE = 3
    const val DRAW_DIVISOR = 40
    const val DRAW_MIN_VALUE = -500
    const val DRAW_MAX_VALUE = 500
    const val REPORT_MIN_VALUE = -1000
    const val REPORT_MAX_VALUE = 1000

    fun toDisplaySamples(filteredSamples: List<Int>): List<Int> {
        // Fewer than three samples yield nothing, and a trailing partial group is also discarded
        // because only full groups are emitted.
        if (filteredSamples.size < DRAW_GROUP_SIZE) return emptyList()
        val result = ArrayList<Int>(filteredSamples.size / DRAW_GROUP_SIZE)
        var sum = 0
        var count = 0
        filteredSamples.forEach { sample ->
            sum += sample
            count++
            if (count % DRAW_GROUP_SIZE == 0) {
                // Integer division: a group summing to 360 gives 360/40=9, then 9/3=3. count is
                // never reset, but the modulo still fires on every third sample.
                result.add((sum / DRAW_DIVISOR / DRAW_GROUP_SIZE).coerceIn(DRAW_MIN_VALUE, DRAW_MAX_VALUE))
                sum = 0
            }
        }
        return result
    }

    fun toReportSamples(filteredSamples: List<Int>): List<Int> {
        if (filteredSamples.isEmpty()) return emptyList()
        if (filteredSamples.size <= REPORT_NATIVE_THRESHOLD) {
            // Samples outside the report range still need the SDK's native filtering.
            val needsNativeProcessing = filteredSamples.any { value ->
                value > REPORT_MAX_VALUE || value < REPORT_MIN_VALUE
            }
            if (needsNativeProcessing) {
                return nativeListToReportSamples(filteredSamples)
            }

            // Lists with at most 750 samples come back empty. As an example, a sample of 28 maps
            // to 28/0.007/40 = 100.
            return filteredSamples
                .drop(REPORT_WARMUP_DROP_COUNT.coerceAtMost(filteredSamples.size))
                .map { sample ->
                    val mappedSample = (sample / 0.007f / DRAW_DIVISOR).toInt()
                    mappedSample.coerceIn(REPORT_MIN_VALUE, REPORT_MAX_VALUE)
                }
        }
        return nativeListToReportSamples(filteredSamples)
    }

    private fun nativeListToReportSamples(rawShortSamples: List<Int>): List<Int> {
        val aiTools = AITools.getInstance()
        aiTools.initHeart(250, false)

        val result = ArrayList<Int>(rawShortSamples.size / DRAW_GROUP_SIZE)
        var group = 1
        var lastIntVal2 = 0
        var lastIntVal = 0

        // Every third sample is replaced by the average of the last three values;
        // only those averaged samples past the warmup window are emitted.
        rawShortSamples.forEachIndexed { index, rawShort ->
            var sample = aiTools.makeValue(rawShort) / DRAW_DIVISOR
            // group starts at 1, so averaging happens at indices 2, 5, 8 and so on.
            if (group % DRAW_GROUP_SIZE == 0) {
                sample = ((sample + lastIntVal + lastIntVal2) / DRAW_GROUP_SIZE.toFloat()).toInt()
                sample = sample.coerceIn(REPORT_MIN_VALUE, REPORT_MAX_VALUE)
                // index counts raw samples, so the first 750 raw samples, about 250 averaged
                // outputs, are skipped.
                if (index >= REPORT_WARMUP_DROP_COUNT) {
                    result.add(sample)
                }
            }
            group++
            lastIntVal2 = lastIntVal
            lastIntVal = sample
        }

        return result
    }
}
