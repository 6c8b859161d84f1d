package com.oblafen.ring.ui.profile.debug

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.oblafen.ring.core.logging.AppLogger
import com.oblafen.ring.data.local.AppDatabase
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

class DebugViewModel(private val db: AppDatabase) : ViewModel() {

    companion object {
        private val DATE_FORMATTER: DateTimeFormatter = DateTimeFormatter.ISO_LOCAL_DATE
    }

    // ==================== State ====================

    private val _clearState = MutableStateFlow(ClearState())
    private val _mockDataState = MutableStateFlow(MockDataState())
    private val _toastMessage = MutableStateFlow<String?>(null)

    private fun regenerateAiAnalysis() {
        viewModelScope.launch {
            _clearState.value = _clearState.value.copy(isRegeneratingAi = true)
            val targetDate = selectedMockDate()
            val (analysisDate, sleepAnalysisDate) = aiAnalysisDateKeys(targetDate)
            log("开始重新生成AI分析: 报告日期=$analysisDate, 睡眠分析日期=$sleepAnalysisDate")
            try {
                // This is inside the try, so a date of today or later becomes an error toast, and
                // finally still clears the flag.
                require(targetDate.isBefore(currentAppDate())) { "AI报告只能生成今天之前的日期" }

                val analysisResult = withContext(Dispatchers.IO) {
                    regenerateAiAnalysisResult(analysisDate, targetDate)
                }
                val detailedLogPath = AppLogger.getLogFilePath()
                log("AI分析重新生成完成: date=${analysisResult.analysisDate}, updated=${analysisResult.updatedMetrics}, skipped=${analysisResult.skippedMetrics}")
                if (detailedLogPath != null) {
                    log("详细AI分析过程已写入日志文件: $detailedLogPath")
                }
                // Success is judged by "health_summary" alone. Other updated metrics without it
                // are reported as no data.
                _toastMessage.value = if ("health_summary" in analysisResult.updatedMetrics) {
                    "AI分析重新生成完成"
                } else {
                    log("所选日期未生成健康总评，请先生成模拟健康数据")
                    "所选日期没有可分析数据，请先生成模拟健康数据"
                }
            } catch (t: Throwable) {
                AppLogger.e(message = "[Debug] 重新生成AI分析异常", throwable = t)
                log("重新生成AI分析异常: ${t::class.simpleName}: ${t.message}")
                _toastMessage.value = "重新生成AI分析异常: ${t.message}"
            } finally {
                // Runs on success, failure and cancellation, so the regenerating flag never stays
                // set.
                _clearState.value = _clearState.value.copy(isRegeneratingAi = false)
            }
        }
    }

    private fun shiftMockDate(days: Long) {
        // An unparseable key falls back to yesterday before the shift is applied.
        val current = runCatching {
            LocalDate.parse(_mockDataState.value.selectedDateKey, DATE_FORMATTER)
        }.getOrDefault(currentAppDate().minusDays(1))
        val next = current.plusDays(days)
        // Today is still selectable here, although AI regeneration accepts only earlier dates.
        if (next.isAfter(currentAppDate())) {
            _toastMessage.value = "只能选择今天及过去日期"
            return
        }
        _mockDataState.value = _mockDataState.value.copy(
            selectedDateKey = next.format(DATE_FORMATTER)
        )
    }

    private fun generateMockHealthData() {
        viewModelScope.launch {
            // The check and the flag set both run before the first suspension, so a second tap
            // while a run is in progress returns here.
            if (_mockDataState.value.isGeneratingHealthData) return@launch
            // The date is captured up front, so changing the selection mid-run does not change
            // which day is generated.
            val targetDate = _mockDataState.value.selectedDateKey
            _mockDataState.value = _mockDataState.value.copy(isGeneratingHealthData = true)
            log("开始生成模拟健康数据: date=$targetDate")
            try {
                val result = withContext(Dispatchers.IO) {
                    generateMockHealthDataResult(targetDate)
                }
                log(
                    "模拟健康数据生成完成: reportDate=${result.targetDateKey}, sleepDate=${result.sleepDateKey}, " +
                        "sleep=${result.sleepSessionCount}, hr=${result.heartRateCount}, spo2=${result.bloodOxygenCount}, " +
                        "bp=${result.bloodPressureCount}, temp=${result.temperatureCount}, bloodSugar=${result.bloodSugarCount}, " +
                        "hrv=${result.hrvCount}, pressure=${result.pressureCount}, " +
                        "activity=${result.activityRecordCount}, interval=${result.measureIntervalMinutes}分钟, " +
                        "autoMeasure=${result.autoMeasureEnabled}"
                )
                withContext(Dispatchers.IO) {
                    applyMockHealthResult(result)
                }
                // This marker under "all" means the target is today. Data is written, but no AI
                // report is expected.
                if (result.aiSkippedMetrics["all"] == "today_data_no_ai") {
                    log("今日模拟数据已生成到当前时间；AI报告按业务规则不生成今日报告")
                    _toastMessage.value = "今日模拟健康数据已生成"
                } else {
                    log("模拟AI报告生成完成: updated=${result.aiUpdatedMetrics}, skipped=${result.aiSkippedMetrics}")
                    _toastMessage.value = "模拟健康数据和AI报告已生成"
                }
            } catch (t: Throwable) {
                AppLogger.e(message = "[Debug] 生成模拟健康数据异常", throwable = t)
                log("生成模拟健康数据异常: ${t::class.simpleName}: ${t.message}")
                _toastMessage.value = "生成失败: ${t.message}"
            } finally {
                _mockDataState.value = _mockDataState.value.copy(isGeneratingHealthData = false)
            }
        }
    }

    /**
     * Keeps only the digits, so "15分钟" gives 15 and "1.5" gives 15. Zero, no digits, or a value
     * too large for Int falls back to 30.
     */
    private fun parseMeasureIntervalMinutes(value: String): Int =
        value.replace(Regex("[^0-9]"), "").toIntOrNull()?.takeIf { it > 0 } ?: 30

    private suspend fun logDebugAiAnalysisSnapshot(userId: String, dates: List<String>) {
        dates.forEach { date ->
            val rows = db.dailyAnalysisDao().getAnalysisByDate(userId, date)
            val summary = rows
                .joinToString(prefix = "[", postfix = "]") { it.analysisSummary() }
                .ifBlank { "empty" }
            log("调试AI报告DB快照: date=$date, count=${rows.size}, records=$summary")
            AppLogger.d("DebugViewModel", "debug AI analysis snapshot: user=$userId, date=$date, count=${rows.size}, records=$summary")
        }
    }

}
