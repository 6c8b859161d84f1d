package com.oblafen.ring.ui.health

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.oblafen.ring.R
import com.oblafen.ring.ui.MainViewModel
import com.oblafen.ring.ui.common.RingTopBar
import com.oblafen.ring.ui.common.rememberUnitFormatter
import com.oblafen.ring.ui.home.rememberAiAnalysisAccessState
import com.oblafen.ring.ui.theme.LocalRingColors
import com.oblafen.ring.ui.theme.RingSpacing

private const val AI_ANALYSIS_DETAIL_CACHE_KEY = "ai_analysis_detail"
private const val NO_ANALYSIS_SENTINEL = "__no_analysis__"

@Composable
fun AiAnalysisDetailScreen(
    onBack: () -> Unit,
    onOpenSleepDetail: (String) -> Unit = {},
    onOpenHeartRateDetail: (String) -> Unit = {},
    onOpenBloodOxygenDetail: (String) -> Unit = {},
    onOpenTemperatureDetail: (String) -> Unit = {},
    mainViewModel: MainViewModel? = null,
    initialDateKey: String? = null,
    viewModel: AiAnalysisDetailViewModel = androidx.lifecycle.viewmodel.compose.viewModel(
        factory = AiAnalysisDetailViewModel.Factory(initialDateKey = initialDateKey),
    ),
) {
    val access by rememberAiAnalysisAccessState()
    // Leave the screen once the AI analysis is no longer available to the user.
    LaunchedEffect(access?.isVisible) {
        // A null access state is still unresolved, so no navigation happens until it is known.
        val currentAccessState = access ?: return@LaunchedEffect
        if (!currentAccessState.isVisible) {
            onBack()
        }
    }
    // Nothing is drawn while access is unresolved or hidden; the effect above handles leaving the
    // screen.
    if (access?.isVisible != true) {
        return
    }

    val scheme = LocalRingColors.current
    val formatter = rememberUnitFormatter()
    // Each initial date gets its own cache entry. A null date shares one entry with an empty
    // suffix after the colon.
    val cacheKey = remember(initialDateKey) { "$AI_ANALYSIS_DETAIL_CACHE_KEY:${initialDateKey.orEmpty()}" }
    val cachedState = remember(mainViewModel, cacheKey) {
        // The entry under this key must be an AiAnalysisDetailUiState or absent; any other type
        // makes the cast throw.
        mainViewModel?.getHealthDetailCache(cacheKey) as AiAnalysisDetailUiState?
    }
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val dateNavigationState by viewModel.dateNavigationState.collectAsStateWithLifecycle()
    // Until the view model reports ready, a cached state for this key is shown, so revisiting the
    // screen does not flash the loading state. Once ready, the live state always wins.
    val displayState = if (uiState.isReady || cachedState == null) uiState else cachedState
    // Only ready states are cached, so the cache never holds a loading state. The key follows the
    // initial date, so after switching dates it may hold another day's report, which the date
    // check below filters out.
    LaunchedEffect(uiState) {
        if (uiState.isReady) {
            mainViewModel?.putHealthDetailCache(cacheKey, uiState)
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(scheme.bgMain),
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    Brush.verticalGradient(
                        listOf(
                            scheme.accentSoft,
                            Color.Transparent,
                        ),
                    ),
                ),
            contentAlignment = Alignment.TopStart,
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 22.dp)
                    .padding(bottom = RingSpacing.xs),
            ) {
                RingTopBar(
                    title = stringResource(R.string.ai_detail_title),
                    onBack = onBack,
                    titleStyle = MaterialTheme.typography.titleLarge,
                    horizontalPadding = 0.dp,
                    actions = {},
                )
                AiAnalysisDateSwitcher(
                    dateKey = dateNavigationState.selectedDateKey,
                    canGoNext = dateNavigationState.canGoNext,
                    onPrevious = viewModel::showPreviousDate,
                    onNext = viewModel::showNextDate,
                )
            }
        }

        Column(
            modifier = Modifier
                .padding(horizontal = 22.dp)
                .verticalScroll(rememberScrollState()),
        ) {
            // Cards render only when the report belongs to the selected date. A cached or stale
            // report for another date falls through to the loading state instead.
            if (displayState.isReady && displayState.reportDateKey == dateNavigationState.selectedDateKey) {
                HealthSummaryCard(summary = displayState.healthSummary)
                // Each card and its leading spacer share one support check, so unsupported modules
                // leave no gap.
                if (displayState.moduleSupport.sleep) {
                    Spacer(Modifier.height(RingSpacing.md))
                    SleepAnalysisCard(
                        sleep = displayState.sleep,
                        onOpenDetail = { onOpenSleepDetail(dateNavigationState.selectedDateKey) },
                    )
                }
                if (displayState.moduleSupport.activity) {
                    Spacer(Modifier.height(RingSpacing.md))
                    ActivityAnalysisCard(
                        activity = displayState.activity,
                        formatter = formatter,
                    )
                }
                if (displayState.moduleSupport.heartRate) {
                    Spacer(Modifier.height(RingSpacing.md))
                    HeartRateAnalysisCard(
                        heartRate = displayState.heartRate,
                        onOpenDetail = { onOpenHeartRateDetail(dateNavigationState.selectedDateKey) },
                    )
                }
                if (displayState.moduleSupport.bloodOxygen) {
                    Spacer(Modifier.height(RingSpacing.md))
                    BloodOxygenAnalysisCard(
                        bloodOxygen = displayState.bloodOxygen,
                        onOpenDetail = { onOpenBloodOxygenDetail(dateNavigationState.selectedDateKey) },
                    )
                }
                if (displayState.moduleSupport.temperature) {
                    Spacer(Modifier.height(RingSpacing.md))
                    TemperatureAnalysisCard(
                        temperature = displayState.temperature,
                        formatter = formatter,
                        onOpenDetail = { onOpenTemperatureDetail(dateNavigationState.selectedDateKey) },
                    )
                }
            } else {
                DetailLoadingState()
            }
            // Bottom spacing is added in both the report and the loading branch.
            Spacer(Modifier.height(RingSpacing.lg))
        }
    }
}
