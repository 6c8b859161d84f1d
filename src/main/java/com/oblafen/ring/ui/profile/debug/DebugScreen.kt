/*
 * Renders a scrollable debug page from one state object collected from the view model. Taps reach
 * the view model only as DebugEvent values passed to model.onEvent; the font-size picker is the
 * one exception and calls FontSizeManager directly. Each section is built from a list of item
 * descriptors handed to DebugSection, which draws a title, optional extra content and then
 * DebugListItem rows. A long action sets its own loading flag in the state, and while that flag is
 * set its row shows a busy subtitle, swaps its arrow for a dot and ignores taps. Toast messages
 * are shown once and then cleared through ClearToast, and device query results appear as
 * line-split text blocks below the device section.
 */
package com.oblafen.ring.ui.profile.debug

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.oblafen.ring.core.logging.AppLogger
import com.oblafen.ring.ui.common.RingDivider
import com.oblafen.ring.ui.common.RingTopBar
import com.oblafen.ring.ui.common.RingTopBarAlign
import com.oblafen.ring.ui.theme.FontSizeManager
import com.oblafen.ring.ui.theme.FontSizeScale
import com.oblafen.ring.ui.theme.LocalRingColors
import com.oblafen.ring.ui.theme.RingRadius

/**
 * The controller may be null, in which case the safe call in the back handler makes tapping back
 * do nothing. The default model comes from viewModel() with DebugViewModel.Factory, so the same
 * instance is returned across recompositions for the current ViewModelStoreOwner.
 */
@Composable
fun DebugScreen(
    controller: NavHostController? = null,
    model: DebugViewModel = viewModel(factory = DebugViewModel.Factory())
) {
    val lifecycleOwner = LocalLifecycleOwner.current
    // Collection is tied to the given lifecycle and pauses while it is below the started state.
    // The last collected value is kept, so the screen still has a complete state to draw when
    // collection resumes.
    val uiState by model.uiState.collectAsStateWithLifecycle(lifecycle = lifecycleOwner.lifecycle)
    // The font scale comes from the global FontSizeManager and not from the view model, and it is
    // only used here to decide which scale segment is highlighted.
    val fontSizeScale by FontSizeManager.currentScale.collectAsStateWithLifecycle()
    val scheme = LocalRingColors.current
    val context = LocalContext.current

    // The effect is keyed on the message, so it reruns only when the value changes, and a null
    // message does nothing. A second identical message would not retrigger the effect while the
    // first is still set.
    LaunchedEffect(uiState.toastMessage) {
        uiState.toastMessage?.let { msg ->
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
            // Clearing after showing resets the key to null, so the next message fires the effect
            // even when its text matches the previous one.
            model.onEvent(DebugEvent.ClearToast)
        }
    }

    // The whole page is one scrolling Column, so every section and result block is composed at
    // once. The remembered scroll state keeps the position across recompositions.
    Column(
        Modifier
            .fillMaxSize()
            .background(scheme.bgMain)
            .verticalScroll(rememberScrollState())
    ) {
        Spacer(Modifier.height(56.dp))
        // With the start alignment the title sits next to the back control. Back pops one entry
        // from the navigation back stack.
        RingTopBar(title = "调试功能", onBack = { controller?.popBackStack() }, titleAlign = RingTopBarAlign.Start)

        Spacer(Modifier.height(16.dp))

        // The trailing lambda fills DebugSection's customActions slot, so this whole settings
        // column is drawn right under the section title. Because the item list is empty, the
        // section draws no rows and no dividers after it.
        DebugSection("显示设置", items = emptyList()) {
            Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp)) {
                Text("字体大小", color = scheme.textTertiary, style = MaterialTheme.typography.labelMedium)
                Spacer(Modifier.height(8.dp))
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clip(RingRadius.md)
                        .background(scheme.surface3)
                ) {
                    // One equal-weight segment is drawn for each FontSizeScale entry, in
                    // declaration order. A tap calls changeScale directly, and the highlight moves
                    // only once currentScale emits the new value and this screen recomposes.
                    for (scale in FontSizeScale.entries) {
                        val selected = fontSizeScale == scale
                        Box(
                            Modifier
                                .weight(1f)
                                .height(36.dp)
                                .clickable { FontSizeManager.changeScale(scale) },
                            contentAlignment = Alignment.Center
                        ) {
                            // The inner box is inset by 2dp, so the selected background shows as a
                            // pill inside its segment while the whole 36dp outer box stays
                            // tappable. Unselected segments add no background and show the row's
                            // surface3 through.
                            Box(
                                Modifier
                                    .fillMaxSize()
                                    .padding(2.dp)
                                    .clip(RingRadius.md)
                                    .then(if (selected) Modifier.background(scheme.accent) else Modifier),
                                contentAlignment = Alignment.Center
                            ) {
                                // The segment labels use a fixed 14.sp, so they keep their size
                                // whatever scale is chosen.
                                Text(
                                    scale.displayName,
                                    color = if (selected) scheme.bgMain else scheme.textPrimary,
                                    fontSize = 14.sp,
                                    fontWeight = if (selected) FontWeight.Medium else FontWeight.Normal
                                )
                            }
                        }
                    }
                }
                Spacer(Modifier.height(12.dp))
                // The preview lines below take their sizes from the theme typography rather than
                // fixed sp values, so any scaling applied through the theme shows up here.
                Text("预览文字（使用 Typography）", color = scheme.textTertiary, style = MaterialTheme.typography.labelMedium)
                Spacer(Modifier.height(8.dp))
                Text("大标题 displayLarge", color = scheme.textPrimary, style = MaterialTheme.typography.displayLarge)
                Text("标题 headlineMedium", color = scheme.textPrimary, style = MaterialTheme.typography.headlineMedium)
                Text("小标题 titleLarge", color = scheme.textPrimary, style = MaterialTheme.typography.titleLarge)
                Text("正文 bodyLarge", color = scheme.textSecondary, style = MaterialTheme.typography.bodyLarge)
                Text("说明文字 labelMedium", color = scheme.textTertiary, style = MaterialTheme.typography.labelMedium)
                Spacer(Modifier.height(16.dp))
                Text("日志模式", color = scheme.textTertiary, style = MaterialTheme.typography.labelMedium)
                Spacer(Modifier.height(8.dp))
                // The highlight follows uiState.logFileMode, not the tap itself, so it moves only
                // after the view model handles SetLogFileMode and publishes new state.
                LogFileModeSelector(
                    selectedMode = uiState.logFileMode,
                    onSelect = { mode -> model.onEvent(DebugEvent.SetLogFileMode(mode)) }
                )
                Spacer(Modifier.height(6.dp))
                // This when is used as an expression, so it must cover every LogFileMode constant.
                // A new constant will not compile until it gets a description here. Normal keeps
                // DEBUG in logcat only, verbose also writes DEBUG to the file, and trace writes
                // TRACE to the file as well.
                val logModeDescription = when (uiState.logFileMode) {
                    AppLogger.LogFileMode.NORMAL -> "普通：DEBUG 只进 logcat，不写入文件。"
                    AppLogger.LogFileMode.VERBOSE -> "详细：DEBUG 会写入文件，适合测试排查。"
                    AppLogger.LogFileMode.TRACE -> "追踪：TRACE 也写入文件，只建议短时间复现问题时使用。"
                }
                Text(
                    logModeDescription,
                    color = scheme.textTertiary,
                    style = MaterialTheme.typography.labelSmall,
                    lineHeight = 16.sp
                )
            }
        }

        // The sync section below has seven rows, and each reads only its own flag in
        // uiState.syncState for both its busy subtitle and its disabled state. A running sleep
        // sync therefore leaves the other sync rows tappable.
        Spacer(Modifier.height(12.dp))

        // 数据同步组
        DebugSection("数据同步", items = listOf(
            DebugItemData(
                "sync_sleep",
                "同步睡眠数据",
                if (uiState.syncState.isSyncingSleep) "同步中..." else "从戒指同步睡眠到本地",
                uiState.syncState.isSyncingSleep,
                onClick = { model.onEvent(DebugEvent.SyncSleep) }
            ),
            DebugItemData(
                "sync_steps",
                "同步全天活动数据",
                if (uiState.syncState.isSyncingSteps) "同步中..." else "从戒指同步全天活动到本地",
                uiState.syncState.isSyncingSteps,
                onClick = { model.onEvent(DebugEvent.SyncSteps) }
            ),
            DebugItemData(
                "sync_hr",
                "同步心率数据",
                if (uiState.syncState.isSyncingHeartRate) "同步中..." else "从戒指同步心率到本地",
                uiState.syncState.isSyncingHeartRate,
                onClick = { model.onEvent(DebugEvent.SyncHeartRate) }
            ),
            DebugItemData(
                "sync_bp",
                "同步血压数据",
                if (uiState.syncState.isSyncingBloodPressure) "同步中..." else "从戒指同步血压到本地",
                uiState.syncState.isSyncingBloodPressure,
                onClick = { model.onEvent(DebugEvent.SyncBloodPressure) }
            ),
            DebugItemData(
                "sync_pressure",
                "同步压力数据",
                if (uiState.syncState.isSyncingPressure) "同步中..." else "从戒指同步压力到本地",
                uiState.syncState.isSyncingPressure,
                onClick = { model.onEvent(DebugEvent.SyncPressure) }
            ),
            DebugItemData(
                "sync_composite",
                "同步组合数据",
                if (uiState.syncState.isSyncingComposite) "同步中..." else "同步呼吸率/血氧/温度/血糖/HRV等",
                uiState.syncState.isSyncingComposite,
                onClick = { model.onEvent(DebugEvent.SyncComposite) }
            ),
            DebugItemData(
                "sync_sport_raw",
                "同步运动数据（仅日志）",
                if (uiState.syncState.isSyncingSportRaw) "同步中..." else "同步运动模式/运动数据，只打印原始结构",
                uiState.syncState.isSyncingSportRaw,
                onClick = { model.onEvent(DebugEvent.SyncSportRaw) }
            )
        ))

        // In the cloud section the bind row has three subtitle states: busy while binding,
        // otherwise a bound label when serverDeviceId is set, otherwise a plain description. The
        // label takes the first 8 characters and appends an ellipsis, so "abcdef1234567" shows as
        // "abcdef12...". An id shorter than 8 characters is shown whole, still followed by the
        // ellipsis. The stats row passes false for its loading flag, so it stays tappable and
        // shows both pending counts live. The self-test row shows the last result text when one is
        // set and its description otherwise.
        Spacer(Modifier.height(12.dp))

        // 云端同步组
        DebugSection("云同步测试", items = listOf(
            DebugItemData(
                "cloud_bind_device",
                "绑定设备到云端",
                if (uiState.cloudState.isBindingDevice) "绑定中..." else if (uiState.cloudState.serverDeviceId != null) "已绑定: ${uiState.cloudState.serverDeviceId?.take(8)}..." else "调用云端绑定接口",
                uiState.cloudState.isBindingDevice,
                onClick = { model.onEvent(DebugEvent.CloudBindDevice) }
            ),
            DebugItemData(
                "cloud_update_profile",
                "上传用户资料",
                if (uiState.cloudState.isUpdatingProfile) "上传中..." else "同步昵称/身高/体重等到云端",
                uiState.cloudState.isUpdatingProfile,
                onClick = { model.onEvent(DebugEvent.CloudUpdateProfile) }
            ),
            DebugItemData(
                "cloud_update_app_state",
                "上传引导状态",
                if (uiState.cloudState.isUpdatingAppState) "上传中..." else "同步引导完成状态到云端",
                uiState.cloudState.isUpdatingAppState,
                onClick = { model.onEvent(DebugEvent.CloudUpdateAppState) }
            ),
            DebugItemData(
                "cloud_update_health_settings",
                "上传健康设置",
                if (uiState.cloudState.isUpdatingHealthSettings) "上传中..." else "同步步数目标/睡眠目标等设置",
                uiState.cloudState.isUpdatingHealthSettings,
                onClick = { model.onEvent(DebugEvent.CloudUpdateHealthSettings) }
            ),
            DebugItemData(
                "cloud_refresh_stats",
                "刷新同步统计",
                "Outbox待处理: ${uiState.cloudState.outboxPendingCount}, Batch待处理: ${uiState.cloudState.batchPendingCount}",
                false,
                onClick = { model.onEvent(DebugEvent.CloudRefreshStats) }
            ),
            DebugItemData(
                "cloud_sport_db_self_test",
                "运动上传 DB 自检",
                if (uiState.cloudState.isRunningSportDbSelfTest) "自检中..." else (uiState.cloudState.sportDbSelfTestResult ?: "验证 Room v28、pending 游标和父子上传门禁"),
                uiState.cloudState.isRunningSportDbSelfTest,
                onClick = { model.onEvent(DebugEvent.CloudSportDbSelfTest) }
            ),
            DebugItemData(
                "cloud_reset_sync_state",
                "重置云同步状态",
                if (uiState.cloudState.isResettingCloudState) "重置中..." else "清除本地云登录、设备云绑定和待上传队列",
                uiState.cloudState.isResettingCloudState,
                isDangerous = true,
                onClick = { model.onEvent(DebugEvent.CloudResetSyncState) }
            ),
            DebugItemData(
                "cloud_upload_heart_rate",
                "上传心率数据",
                if (uiState.cloudState.isUploadingHeartRate) "上传中..." else "批次上传本地心率数据到云端",
                uiState.cloudState.isUploadingHeartRate,
                onClick = { model.onEvent(DebugEvent.CloudUploadHeartRate) }
            ),
            DebugItemData(
                "cloud_upload_blood_oxygen",
                "上传血氧数据",
                if (uiState.cloudState.isUploadingBloodOxygen) "上传中..." else "批次上传本地血氧数据到云端",
                uiState.cloudState.isUploadingBloodOxygen,
                onClick = { model.onEvent(DebugEvent.CloudUploadBloodOxygen) }
            ),
            DebugItemData(
                "cloud_upload_blood_pressure",
                "上传血压数据",
                if (uiState.cloudState.isUploadingBloodPressure) "上传中..." else "批次上传本地血压数据到云端",
                uiState.cloudState.isUploadingBloodPressure,
                onClick = { model.onEvent(DebugEvent.CloudUploadBloodPressure) }
            ),
            DebugItemData(
                "cloud_upload_blood_sugar",
                "上传血糖数据",
                if (uiState.cloudState.isUploadingBloodSugar) "上传中..." else "批次上传本地血糖数据到云端",
                uiState.cloudState.isUploadingBloodSugar,
                onClick = { model.onEvent(DebugEvent.CloudUploadBloodSugar) }
            ),
            DebugItemData(
                "cloud_upload_hrv",
                "上传HRV数据",
                if (uiState.cloudState.isUploadingHrv) "上传中..." else "批次上传本地HRV数据到云端",
                uiState.cloudState.isUploadingHrv,
                onClick = { model.onEvent(DebugEvent.CloudUploadHrv) }
            ),
            DebugItemData(
                "cloud_upload_pressure",
                "上传压力数据",
                if (uiState.cloudState.isUploadingPressure) "上传中..." else "批次上传本地压力数据到云端",
                uiState.cloudState.isUploadingPressure,
                onClick = { model.onEvent(DebugEvent.CloudUploadPressure) }
            )
        ))

        // The date selector is passed as customActions, so it sits between the section title and
        // the three rows. Its buttons are disabled only while mock health data is being generated.
        // Clearing or regenerating does not lock the date. Only the clear row is marked dangerous,
        // while the section title uses the warning color because isDangerous is set on the
        // section.
        Spacer(Modifier.height(12.dp))

        DebugSection(
            title = "AI 分析调试",
            isDangerous = true,
            items = listOf(
                DebugItemData(
                    "clear_yesterday_ai_analysis",
                    "清除指定日期AI分析",
                    if (uiState.clearState.isClearingYesterdayAiAnalysis) "清除中..." else "删除所选日期健康汇总和次日睡眠分析",
                    uiState.clearState.isClearingYesterdayAiAnalysis,
                    isDangerous = true,
                    onClick = { model.onEvent(DebugEvent.ClearYesterdayAiAnalysis) }
                ),
                DebugItemData(
                    "regenerate_ai_analysis",
                    "重新分析已有健康数据",
                    if (uiState.clearState.isRegeneratingAiAnalysis) "生成中..." else "只重跑所选日期已有数据，不生成模拟数据",
                    uiState.clearState.isRegeneratingAiAnalysis,
                    onClick = { model.onEvent(DebugEvent.RegenerateAiAnalysis) }
                ),
                DebugItemData(
                    "generate_mock_health_data",
                    "生成模拟健康数据和AI报告",
                    if (uiState.mockDataState.isGeneratingHealthData) "生成中..." else "生成所选日期的原始数据、汇总和AI报告",
                    uiState.mockDataState.isGeneratingHealthData,
                    onClick = { model.onEvent(DebugEvent.GenerateMockHealthData) }
                )
            ),
            customActions = {
                DebugMockDateSelector(
                    selectedDateKey = uiState.mockDataState.selectedDateKey,
                    isLoading = uiState.mockDataState.isGeneratingHealthData,
                    onPrevious = { model.onEvent(DebugEvent.SelectPreviousMockDate) },
                    onNext = { model.onEvent(DebugEvent.SelectNextMockDate) }
                )
            }
        )

        // Every clear row below is marked dangerous and so shows a warning-colored title. The two
        // blood sugar maintenance rows, the status backfill and the summary rebuild, are not
        // marked dangerous. The backfill subtitle only describes the low, normal and high
        // thresholds, and the grading itself happens where BackfillBloodSugarStatus is handled.
        Spacer(Modifier.height(12.dp))

        // 数据管理组（谨慎使用）
        DebugSection("数据管理", isDangerous = true, items = listOf(
            DebugItemData(
                "clear_sleep",
                "清空本地睡眠数据",
                if (uiState.clearState.isClearingSleep) "清空中..." else "删除本地DB睡眠数据",
                uiState.clearState.isClearingSleep,
                isDangerous = true,
                onClick = { model.onEvent(DebugEvent.ClearSleep) }
            ),
            DebugItemData(
                "clear_steps",
                "清空本地全天活动数据",
                if (uiState.clearState.isClearingSteps) "清空中..." else "删除本地DB全天活动数据",
                uiState.clearState.isClearingSteps,
                isDangerous = true,
                onClick = { model.onEvent(DebugEvent.ClearSteps) }
            ),
            DebugItemData(
                "clear_hr",
                "清空本地心率数据",
                if (uiState.clearState.isClearingHeartRate) "清空中..." else "删除本地DB心率数据",
                uiState.clearState.isClearingHeartRate,
                isDangerous = true,
                onClick = { model.onEvent(DebugEvent.ClearHeartRate) }
            ),
            DebugItemData(
                "clear_bo",
                "清空本地血氧数据",
                if (uiState.clearState.isClearingBloodOxygen) "清空中..." else "删除本地DB血氧数据",
                uiState.clearState.isClearingBloodOxygen,
                isDangerous = true,
                onClick = { model.onEvent(DebugEvent.ClearBloodOxygen) }
            ),
            DebugItemData(
                "clear_bp",
                "清空本地血压数据",
                if (uiState.clearState.isClearingBloodPressure) "清空中..." else "删除本地DB血压数据",
                uiState.clearState.isClearingBloodPressure,
                isDangerous = true,
                onClick = { model.onEvent(DebugEvent.ClearBloodPressure) }
            ),
            DebugItemData(
                "clear_hrv",
                "清空本地HRV数据",
                if (uiState.clearState.isClearingHrv) "清空中..." else "删除本地DB HRV数据",
                uiState.clearState.isClearingHrv,
                isDangerous = true,
                onClick = { model.onEvent(DebugEvent.ClearHrv) }
            ),
            DebugItemData(
                "clear_temp",
                "清空本地温度数据",
                if (uiState.clearState.isClearingTemperature) "清空中..." else "删除本地DB温度数据",
                uiState.clearState.isClearingTemperature,
                isDangerous = true,
                onClick = { model.onEvent(DebugEvent.ClearTemperature) }
            ),
            DebugItemData(
                "clear_pressure",
                "清空本地压力数据",
                if (uiState.clearState.isClearingPressure) "清空中..." else "删除本地DB压力数据",
                uiState.clearState.isClearingPressure,
                isDangerous = true,
                onClick = { model.onEvent(DebugEvent.ClearPressure) }
            ),
            DebugItemData(
                "backfill_blood_sugar_status",
                "更新血糖状态",
                if (uiState.clearState.isBackfillingBloodSugarStatus) "更新中..." else "按 <3.9/3.9-7.8/>7.8 回填低/正常/高",
                uiState.clearState.isBackfillingBloodSugarStatus,
                onClick = { model.onEvent(DebugEvent.BackfillBloodSugarStatus) }
            ),
            DebugItemData(
                "rebuild_blood_sugar_summary",
                "升级血糖趋势数据",
                if (uiState.clearState.isRebuildingBloodSugarSummary) "升级中..." else "将旧血糖记录按当前规则重新统计",
                uiState.clearState.isRebuildingBloodSugarSummary,
                onClick = { model.onEvent(DebugEvent.RebuildBloodSugarSummary) }
            ),
            DebugItemData(
                "clear_blood_sugar",
                "清空本地血糖数据",
                if (uiState.clearState.isClearingBloodSugar) "清空中..." else "删除本地DB血糖数据",
                uiState.clearState.isClearingBloodSugar,
                isDangerous = true,
                onClick = { model.onEvent(DebugEvent.ClearBloodSugar) }
            )
        ))

        // Most device query rows have three subtitle states: busy, a view-result label once their
        // result is non-null, or a description. Tapping a row that already has a result sends the
        // event again. The two Real_UploadSport rows share uiState.isLoading, so while either one
        // is sending, both show busy and both ignore taps.
        Spacer(Modifier.height(12.dp))

        // 其他功能组
        DebugSection("设备", items = listOf(
            DebugItemData(
                "get_device_info",
                "获取设备信息",
                if (uiState.isGettingDeviceInfo) "获取中..." else if (uiState.deviceInfoResult != null) "查看结果" else "读取电量/型号/固件等",
                uiState.isGettingDeviceInfo,
                onClick = { model.onEvent(DebugEvent.GetDeviceInfo) }
            ),
            DebugItemData(
                "get_now_step",
                "获取当前步数",
                if (uiState.isGettingNowStep) "获取中..." else if (uiState.nowStepResult != null) "查看结果" else "读取当前步数/卡路里/距离",
                uiState.isGettingNowStep,
                onClick = { model.onEvent(DebugEvent.GetNowStep) }
            ),
            DebugItemData(
                "start_real_upload_sport",
                "开启 Real_UploadSport",
                if (uiState.isLoading) "发送中..." else "开启1536全天步数上报，仅日志不落库",
                uiState.isLoading,
                onClick = { model.onEvent(DebugEvent.StartRealUploadSport) }
            ),
            DebugItemData(
                "stop_real_upload_sport",
                "关闭 Real_UploadSport",
                if (uiState.isLoading) "发送中..." else "关闭1536实时上报",
                uiState.isLoading,
                onClick = { model.onEvent(DebugEvent.StopRealUploadSport) }
            ),
            DebugItemData(
                "check_capability",
                "检测设备支持功能",
                if (uiState.isCheckingCapability) "检测中..." else if (uiState.capabilityResult != null) "查看结果" else "检测设备支持的功能",
                uiState.isCheckingCapability,
                onClick = { model.onEvent(DebugEvent.CheckCapability) }
            ),
            DebugItemData(
                "get_user_config",
                "获取设备用户配置",
                if (uiState.isGettingUserConfig) "获取中..." else if (uiState.userConfigResult != null) "查看结果" else "读取设备端的用户设置",
                uiState.isGettingUserConfig,
                onClick = { model.onEvent(DebugEvent.GetUserConfig) }
            ),
            DebugItemData(
                "get_bp_calibration",
                "获取血压校准值",
                if (uiState.isGettingBpCalibration) "获取中..." else if (uiState.bpCalibrationResult != null) "查看结果" else "读取设备端的血压校准数据",
                uiState.isGettingBpCalibration,
                onClick = { model.onEvent(DebugEvent.GetBpCalibration) }
            )
        ))

        // 设备信息结果
        uiState.deviceInfoResult?.let { result ->
            Spacer(Modifier.height(8.dp))
            // Each result block appears only while its result string is non-null. The blocks are
            // drawn in a fixed order below the device section, whichever query finished last.
            Column(Modifier.fillMaxWidth().padding(horizontal = 22.dp)) {
                Text("设备信息", color = scheme.accent, style = MaterialTheme.typography.titleSmall)
                Spacer(Modifier.height(4.dp))
                // Each newline-separated line becomes its own Text. An empty result still draws
                // one blank line because splitting "" yields [""], and a trailing newline adds an
                // empty final line: "a\nb\n" gives "a", "b" and "".
                for (line in result.split("\n")) {
                    Text(line, color = scheme.textSecondary, style = MaterialTheme.typography.labelMedium, lineHeight = 18.sp)
                }
            }
        }

        // 当前步数结果
        uiState.nowStepResult?.let { result ->
            Spacer(Modifier.height(8.dp))
            // This block uses the same layout and splitting as the device info block. Only the
            // header and the source field differ.
            Column(Modifier.fillMaxWidth().padding(horizontal = 22.dp)) {
                Text("当前步数", color = scheme.accent, style = MaterialTheme.typography.titleSmall)
                Spacer(Modifier.height(4.dp))
                for (line in result.split("\n")) {
                    Text(line, color = scheme.textSecondary, style = MaterialTheme.typography.labelMedium, lineHeight = 18.sp)
                }
            }
        }

        // 功能检测结果
        uiState.capabilityResult?.let { result ->
            Spacer(Modifier.height(8.dp))
            Column(Modifier.fillMaxWidth().padding(horizontal = 22.dp)) {
                Text("设备功能检测结果", color = scheme.accent, style = MaterialTheme.typography.titleSmall)
                Spacer(Modifier.height(4.dp))
                for (line in result.split("\n")) {
                    // The first match wins. A line containing "✓ 支持" is drawn in the success
                    // color, and "✗ 不支持" does not match the first branch because the check mark
                    // differs, so it falls through to the warning color. A line with neither
                    // marker uses the normal secondary color.
                    val color = when {
                        line.contains("✓ 支持") -> scheme.success
                        line.contains("✗ 不支持") -> scheme.warning
                        else -> scheme.textSecondary
                    }
                    Text(line, color = color, style = MaterialTheme.typography.labelMedium, lineHeight = 18.sp)
                }
            }
        }

        // 用户配置结果
        uiState.userConfigResult?.let { result ->
            Spacer(Modifier.height(8.dp))
            // This block uses the same header-plus-lines layout as the other result blocks, filled
            // from userConfigResult.
            Column(Modifier.fillMaxWidth().padding(horizontal = 22.dp)) {
                Text("设备用户配置", color = scheme.accent, style = MaterialTheme.typography.titleSmall)
                Spacer(Modifier.height(4.dp))
                for (line in result.split("\n")) {
                    Text(line, color = scheme.textSecondary, style = MaterialTheme.typography.labelMedium, lineHeight = 18.sp)
                }
            }
        }

        // 血压校准值结果
        uiState.bpCalibrationResult?.let { result ->
            Spacer(Modifier.height(8.dp))
            // This block uses the same header-plus-lines layout as the other result blocks, filled
            // from bpCalibrationResult.
            Column(Modifier.fillMaxWidth().padding(horizontal = 22.dp)) {
                Text("血压校准值", color = scheme.accent, style = MaterialTheme.typography.titleSmall)
                Spacer(Modifier.height(4.dp))
                for (line in result.split("\n")) {
                    Text(line, color = scheme.textSecondary, style = MaterialTheme.typography.labelMedium, lineHeight = 18.sp)
                }
            }
        }

        // 日志
        uiState.messageLog?.let { log ->
            Spacer(Modifier.height(12.dp))
            // The modifier order matters here: the 22dp padding comes before the clip and
            // background, so it acts as an outer margin. The final 12dp padding insets the text
            // inside the tinted card. Unlike the result blocks, the log is one Text and is not
            // split by line.
            Column(Modifier.fillMaxWidth().padding(horizontal = 22.dp).clip(RingRadius.md).background(scheme.surface2).padding(12.dp)) {
                Text("日志", color = scheme.accent, fontSize = 12.sp, fontWeight = FontWeight.Medium)
                Spacer(Modifier.height(6.dp))
                Text(log, color = scheme.textSecondary, style = MaterialTheme.typography.labelSmall, lineHeight = 16.sp)
            }
        }

        // This bottom spacer keeps the last block clear of the bottom edge when the page is
        // scrolled to the end.
        Spacer(Modifier.height(40.dp))
    }
}

// The log file mode selector, a row of clickable segments
// that highlights the currently chosen logging mode.
@Composable
private fun LogFileModeSelector(
    selectedMode: AppLogger.LogFileMode,
    onSelect: (AppLogger.LogFileMode) -> Unit,
) {
    // Only the color scheme is read, and the current mode arrives from the caller, so this
    // selector keeps no state of its own.
    val c = LocalRingColors.current
    // The mode list is explicit, unlike the font selector, which iterates enum entries. A new
    // LogFileMode constant therefore gets no segment until it is added here, and this list also
    // fixes the segment order.
    val modes = listOf(
        AppLogger.LogFileMode.NORMAL to "普通",
        AppLogger.LogFileMode.VERBOSE to "详细",
        AppLogger.LogFileMode.TRACE to "追踪",
    )
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RingRadius.md)
            .background(c.surface3),
        verticalAlignment = Alignment.Top,
    ) {
        // Each pair is destructured into the mode and its label. A segment counts as selected when
        // its mode equals selectedMode.
        modes.forEach { (m, label) ->
            val sel = selectedMode == m
            // The outer box is the tap target and spans the segment's full equal-weight width and
            // 36dp height.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(36.dp)
                    .clickable { onSelect(m) },
                contentAlignment = Alignment.Center,
            ) {
                // As in the font selector, the 2dp inset makes the selected background appear as a
                // pill inside the segment.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(2.dp)
                        .clip(RingRadius.md)
                        .then(if (sel) Modifier.background(c.accent) else Modifier),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = label,
                        fontSize = 14.sp,
                        fontWeight = if (sel) FontWeight.Medium else FontWeight.Normal,
                        color = if (sel) c.bgMain else c.textPrimary,
                    )
                }
            }
        }
    }
}

// Titled, tinted block of debug items with dividers between them; extra content goes
// between the title and the items.
@Composable
private fun DebugSection(
    title: String,
    isDangerous: Boolean = false,
    items: List<DebugItemData>,
    customActions: @Composable () -> Unit = {},
) {
    // The colors come from the composition local, so a section follows whatever scheme the
    // surrounding theme provides.
    val colors = LocalRingColors.current
    // Padding is applied before the clip and background, so the 22dp margin lies outside the
    // rounded tinted card.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 22.dp)
            .clip(RingRadius.lg)
            .background(colors.surface2),
    ) {
        // A dangerous section is flagged only by its title color, and its rows keep their own
        // per-item coloring.
        Text(
            text = title,
            style = MaterialTheme.typography.labelMedium,
            color = if (isDangerous) colors.warning else colors.textTertiary,
            modifier = Modifier.padding(start = 16.dp, top = 12.dp, bottom = 4.dp),
        )
        // Custom content is drawn before any rows. The default empty lambda emits nothing, so
        // sections without extra content go straight from title to rows.
        customActions()
        items.forEachIndexed { index, item ->
            DebugListItem(item)
            // Dividers are drawn only between rows: n items get n−1 dividers, so three items get
            // dividers after indexes 0 and 1. A one-item or empty list gets none.
            if (index < items.size - 1) {
                RingDivider(indent = 16.dp, thickness = 1.dp)
            }
        }
        // This spacer adds a little room below the last row, or below the custom content when
        // there are no rows.
        Spacer(Modifier.height(4.dp))
    }
}

// Mock date selector: a column with a caption, a row of previous and next date buttons
// around the selected date, and a hint about date selection.
@Composable
private fun DebugMockDateSelector(
    selectedDateKey: String,
    isLoading: Boolean,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
) {
    // The color scheme is read once and shared by the caption, the date box and the hint.
    val ringColor = LocalRingColors.current
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "模拟报告日期",
            style = MaterialTheme.typography.labelMedium,
            color = ringColor.textTertiary,
        )
        Spacer(Modifier.height(8.dp))
        // The weights 1, 1.2 and 1 sum to 3.2, so the date box gets 1.2/3.2, or 37.5%, of the
        // width left after the two 8dp gaps. Each button gets 31.25%.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Both buttons only send events and are disabled while loading. Which dates can be
            // reached is decided where SelectPreviousMockDate and SelectNextMockDate are handled,
            // not here.
            DebugDateButton(
                text = "前一天",
                enabled = !isLoading,
                modifier = Modifier.weight(1f),
                onClick = onPrevious,
            )
            Box(
                modifier = Modifier
                    .weight(1.2f)
                    .height(38.dp)
                    .clip(RingRadius.md)
                    .background(ringColor.surface3),
                contentAlignment = Alignment.Center,
            ) {
                // The date key string is shown exactly as given, with no parsing or formatting.
                Text(
                    text = selectedDateKey,
                    color = ringColor.textPrimary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
            DebugDateButton(
                text = "后一天",
                enabled = !isLoading,
                modifier = Modifier.weight(1f),
                onClick = onNext,
            )
        }
        Spacer(Modifier.height(6.dp))
        // The hint says today and past dates can be chosen, that today is generated only up to the
        // current time, and that the user's and device's data for that date is cleared before
        // generating.
        Text(
            text = "可选择今天及过去日期；今天只生成到当前时间，生成前会清理当前用户和设备在该日期相关的数据。",
            style = MaterialTheme.typography.labelSmall,
            color = ringColor.textTertiary,
            lineHeight = 16.sp,
        )
    }
}

/**
 * A fixed-height rounded button whose look and tap handling both follow enabled. When disabled it
 * uses the surface3 background and tertiary text, and clickable(enabled = false) ignores taps
 * while still being drawn.
 */
@Composable
private fun DebugDateButton(
    text: String,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    val scheme = LocalRingColors.current

    // The caller's modifier, such as a row weight, is applied first, and the fixed 38dp height,
    // clip, background and click handling are chained after it.
    Box(
        modifier = modifier
            .height(38.dp)
            .clip(RingRadius.md)
            .background(if (enabled) scheme.accent else scheme.surface3)
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
            color = if (enabled) scheme.bgMain else scheme.textTertiary
        )
    }
}

/**
 * Draws one action row with the title on the left and the subtitle plus an arrow or busy dot on
 * the right.
 */
@Composable
private fun DebugListItem(item: DebugItemData) {
    val scheme = LocalRingColors.current

    // The row ignores taps while its item is loading, so repeated taps cannot send the same event
    // again until the state clears the flag.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = !item.isLoading, onClick = { item.onClick() })
            .padding(horizontal = 16.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The title turns the warning color only when the item itself is dangerous, independent of
        // the section's flag.
        Text(
            text = item.title,
            fontSize = 15.sp,
            color = if (item.isDangerous) scheme.warning else scheme.textPrimary
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Copying the property to a local lets the null check below smart-cast it to a
            // non-null String.
            val subtitle = item.subtitle
            // A null subtitle draws neither the text nor its spacer, so only the arrow or dot
            // remains on the right. While loading, the subtitle switches to the accent color.
            if (subtitle != null) {
                Text(
                    text = subtitle,
                    style = MaterialTheme.typography.bodySmall,
                    color = if (item.isLoading) scheme.accent else scheme.textSecondary
                )
                Spacer(Modifier.width(8.dp))
            }
            // A small accent dot replaces the arrow while the action is running.
            if (item.isLoading) {
                Box(
                    modifier = Modifier
                        .size(12.dp)
                        .clip(RingRadius.pill)
                        .background(scheme.accent)
                )
            } else {
                // The plain ">" arrow is shown only when the item is idle.
                Text(">", style = MaterialTheme.typography.bodyMedium, color = scheme.textSecondary)
            }
        }
    }
}
