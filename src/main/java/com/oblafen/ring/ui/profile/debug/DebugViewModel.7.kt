package com.oblafen.ring.ui.profile.debug

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 数据库操作调试 ViewModel
 */
class DebugViewModel(
    private val healthRepository: HealthRepository,
    private val aiRepository: AiRepository
) : ViewModel() {

    private val _clearState = MutableStateFlow(ClearState())
    private val _toastMessage = MutableStateFlow<String?>(null)

    /**
     * 清空血糖数据
     */
    private fun clearBloodSugar() {
        viewModelScope.launch {
            _clearState.value = _clearState.value.copy(isClearingBloodSugarData = true)
            log("开始清空血糖数据...")
            try {
                // The repository calls are blocking, so they run on the IO dispatcher to keep the
                // main thread free.
                withContext(Dispatchers.IO) {
                    healthRepository.clearBloodSugarRecordsSync()
                }
                log("血糖数据已清空")
                // A StateFlow skips a value equal to its current one, so the same message twice in
                // a row is emitted only once.
                _toastMessage.value = "血糖数据已清空"
            } catch (e: Exception) {
                log("清空血糖数据异常: ${e.message}")
                _toastMessage.value = "清空血糖数据异常: ${e.message}"
            } finally {
                // Copying from the current value resets only this operation's flag, so flags set
                // by other operations running at the same time survive; finally clears it on
                // success and on failure.
                _clearState.value = _clearState.value.copy(isClearingBloodSugarData = false)
            }
        }
    }

    /**
     * 回填旧血糖状态
     */
    private fun backfillBloodSugarStatus() {
        viewModelScope.launch {
            _clearState.value = _clearState.value.copy(isUpdatingBloodSugarStatus = true)
            log("开始更新血糖状态...")
            try {
                val updated = withContext(Dispatchers.IO) {
                    healthRepository.backfillBloodSugarStatusForExistingRecordsSync()
                }
                log("血糖状态更新完成: $updated 条")
                _toastMessage.value = "血糖状态已更新: $updated 条"
            } catch (e: Exception) {
                log("更新血糖状态异常: ${e.message}")
                _toastMessage.value = "更新血糖状态异常: ${e.message}"
            } finally {
                _clearState.value = _clearState.value.copy(isUpdatingBloodSugarStatus = false)
            }
        }
    }

    /**
     * 重新补算血糖日总结
     */
    private fun rebuildBloodSugarSummary() {
        viewModelScope.launch {
            _clearState.value = _clearState.value.copy(isRebuildingBloodSugarSummary = true)
            log("开始重算血糖日汇总...")
            try {
                val count = withContext(Dispatchers.IO) {
                    healthRepository.rebuildAndSaveAllBloodSugarDailySummaries()
                }
                log("血糖日汇总重算完成: $count 条")
                _toastMessage.value = "血糖日汇总已重算: $count 条"
            } catch (e: Exception) {
                log("重算血糖日汇总异常: ${e.message}")
                _toastMessage.value = "重算血糖日汇总异常: ${e.message}"
            } finally {
                _clearState.value = _clearState.value.copy(isRebuildingBloodSugarSummary = false)
            }
        }
    }

    /**
     * 清除指定日期（默认昨日）的 AI 报告与睡眠分析
     */
    private fun clearYesterdayAiAnalysis() {
        viewModelScope.launch {
            _clearState.value = _clearState.value.copy(isClearingYesterdayAiAnalysis = true)
            // Report and sleep analysis may use different date keys, so each is deleted and
            // checked under its own key.
            val (reportDate, sleepDate) = aiAnalysisDateKeys()
            log("开始清除指定日期AI分析: 报告日期=$reportDate, 睡眠分析日期=$sleepDate")
            try {
                // Each count is 1 only when a row was still found after the by-date delete and a
                // later lookup finds none once it is deleted by entity; a row removed by the
                // by-date call alone counts as 0.
                val (reportDeleted, sleepDeleted) = withContext(Dispatchers.IO) {
                    aiRepository.deleteReportByDate(reportDate)
                    aiRepository.deleteSleepAnalysisByDate(sleepDate)
                    // Reads back each date to catch any row the by-date delete left behind.
                    val remainingReport = aiRepository.getReportByDate(reportDate)
                    val remainingSleep = aiRepository.getSleepAnalysisByDate(sleepDate)
                    val remainingReportRows = remainingReport?.let {
                        aiRepository.deleteReport(it)
                        if (aiRepository.getReportByDate(reportDate) == null) 1 else 0
                    } ?: 0
                    val remainingSleepRows = remainingSleep?.let {
                        aiRepository.deleteSleepAnalysis(it)
                        if (aiRepository.getSleepAnalysisByDate(sleepDate) == null) 1 else 0
                    } ?: 0
                    Pair(remainingReportRows, remainingSleepRows)
                }
                val message = "指定日期AI分析已清除: $reportDate 删除 $reportDeleted 条，$sleepDate 睡眠日期删除 $sleepDeleted 条"
                log(message)
                _toastMessage.value = message
            } catch (e: Exception) {
                log("清除昨日AI分析异常: ${e.message}")
                _toastMessage.value = "清除昨日AI分析异常: ${e.message}"
            } finally {
                _clearState.value = _clearState.value.copy(isClearingYesterdayAiAnalysis = false)
            }
        }
    }

}
