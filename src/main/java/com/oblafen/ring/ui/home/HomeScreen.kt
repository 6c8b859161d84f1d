/*
 * Renders the home dashboard. It collects MainViewModel flows, derives display values for the
 * device, brand, battery and sync time, and stacks a status hero, an AI or discovery card, a sleep
 * card and an activity card in a vertical scroll. Pull-to-refresh is handled twice, by a
 * NestedScrollConnection that sees scroll deltas and by a raw pointerInput loop. Both write the
 * shared pullOffsetPx, which is animated into the indicator and content offsets. On release past
 * the trigger distance, either path calls triggerRefresh, and pullOffsetPx is reset whenever
 * isRefreshing becomes false.
 */
package com.oblafen.ring.ui.home

import android.widget.Toast
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.LocalFireDepartment
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import com.oblafen.ring.R
import com.oblafen.ring.core.logging.AppLogger
import com.oblafen.ring.data.local.entity.DeviceBindingUiState
import com.oblafen.ring.data.user.HealthSettingsPreferences
import com.oblafen.ring.ui.HomeDeviceStatus
import com.oblafen.ring.ui.MainViewModel
import com.oblafen.ring.ui.common.rememberBluetoothEnableAction
import com.oblafen.ring.ui.common.rememberUnitFormatter
import com.oblafen.ring.ui.common.syncUpdateTimeText
import com.oblafen.ring.ui.navigation.Routes
import com.oblafen.ring.ui.theme.LocalRingColors
import com.oblafen.ring.ui.theme.RingRadius
import com.oblafen.ring.ui.theme.RingSpacing
import kotlin.ranges.coerceIn

/**
 * Log tag passed to every AppLogger call in this file.
 */
private const val TAG = "HomeScreen"
/**
 * Visible pull, after the slop, that must be reached at release to start a refresh; it is also the
 * offset the content is held at while refreshing.
 */
private val TRIGGER_DISTANCE = 80.dp
/**
 * Finger travel at the top that is absorbed without moving anything, so small jitters do not show
 * a pull.
 */
private val PULL_START_SLOP = 24.dp
/**
 * Cap on the visible pull; it is larger than TRIGGER_DISTANCE, so the trigger can always be
 * reached before the cap.
 */
private val MAX_PULL_DISTANCE = 120.dp
/**
 * Size of the indicator box, which is drawn this far above the pulled content offset.
 */
private val INDICATOR_SIZE = 32.dp
private const val DEFAULT_STEP_GOAL = 10_000

/**
 * The gesture paths change only pullOffsetPx, and all pixel thresholds are derived from the dp
 * constants at the current density.
 */
@Composable
fun HomeScreen(
    navController: NavHostController,
    mainViewModel: MainViewModel,
    bottomContentPadding: Dp = 72.dp,
) {
    val context = LocalContext.current
    val density = LocalDensity.current
    val ringColors = LocalRingColors.current
    val unitFormatter = rememberUnitFormatter()
    // Remembered, so the preferences object is built once per composition from the application
    // context; the step goal below is read on each recomposition rather than observed.
    val healthSettings = remember { HealthSettingsPreferences(context.applicationContext) }
    val stepGoal = parseStepGoal(healthSettings.getStepGoal())
    // Resolved here during composition because the toast lambda runs later, outside composition,
    // where stringResource cannot be called.
    val bluetoothDisabledToast = stringResource(R.string.profile_bluetooth_disabled_reconnect)

    val user by mainViewModel.user.collectAsStateWithLifecycle()
    val currentDevice by mainViewModel.currentDevice.collectAsStateWithLifecycle()
    val bindingState by mainViewModel.currentDeviceBindingState.collectAsStateWithLifecycle()
    val isConnected by mainViewModel.isConnected.collectAsStateWithLifecycle()
    val homeDeviceStatus by mainViewModel.homeDeviceStatus.collectAsStateWithLifecycle()
    val isRefreshing by mainViewModel.isRefreshing.collectAsStateWithLifecycle()
    val stepSummary by mainViewModel.todayStepSummary.collectAsStateWithLifecycle()
    val sleepSummary by mainViewModel.todaySleepSummary.collectAsStateWithLifecycle()
    val sleepScore by mainViewModel.todaySleepScore.collectAsStateWithLifecycle()
    val homeAiHealthAnalysis by mainViewModel.homeAiHealthAnalysis.collectAsStateWithLifecycle()
    // Comes from a local remember helper rather than the view model and may be null, which is why
    // later reads use safe calls.
    val aiAccessState by rememberAiAnalysisAccessState()
    val latestSyncAt by mainViewModel.homeLastSyncAt.collectAsStateWithLifecycle()

    // Any binding state other than NoDevice counts as having a device, even if it is not yet
    // Bound.
    val hasDevice = bindingState != DeviceBindingUiState.NoDevice
    // A connected device needs both a Bound binding and a live connection; otherwise the status
    // shown is forced to Disconnected, whatever the view model reports.
    val hasConnectedDevice = bindingState == DeviceBindingUiState.Bound && isConnected
    val deviceStatus = if (hasConnectedDevice) homeDeviceStatus else HomeDeviceStatus.Disconnected
    // Shows for example "85%" only for a connected device that reports a percentage; every other
    // case shows "-".
    val batteryLevel = currentDevice?.takeIf { hasConnectedDevice }?.batteryPercent?.let { "$it%" } ?: "-"

    // Brand priority: the bound device's non-empty brand name, then the user's non-empty nickname,
    // then the default string resource; an empty string at either level falls through.
    val brandFromDevice = currentDevice
        ?.takeIf { bindingState == DeviceBindingUiState.Bound }
        ?.brandName
        ?.takeIf { it.isNotEmpty() }
    val brandFromUser = user?.nickname?.takeIf { it.isNotEmpty() }
    val brandName = brandFromDevice
        ?: brandFromUser
        ?: stringResource(R.string.home_default_brand_name)

    // Visible pull in pixels, 0 at rest; written by both gesture handlers, the fling handler and
    // the LaunchedEffect below.
    var pullOffsetPx by remember { mutableFloatStateOf(0f) }

    // Called from both release paths; it starts syncData when the Bluetooth check passes and shows
    // the prepared toast when the request fails.
    val triggerRefresh = rememberBluetoothEnableAction(
        BluetoothEnabledCheck,
        onBluetoothEnabled = { mainViewModel.syncData() },
        onRequestFailed = { Toast.makeText(context, bluetoothDisabledToast, Toast.LENGTH_SHORT).show() },
    )

    // For example, at density 2.75 these give a 220px trigger, a 66px slop and a 330px maximum.
    val triggerDistancePx = with(density) { TRIGGER_DISTANCE.toPx() }
    val pullStartSlopPx = with(density) { PULL_START_SLOP.toPx() }
    val maxPullDistancePx = with(density) { MAX_PULL_DISTANCE.toPx() }
    val scrollState = rememberScrollState()

    // While refreshing, the target is pinned at the trigger distance, so the content stays pulled
    // down even after pullOffsetPx is zeroed on release; otherwise it follows the finger through a
    // 250ms tween.
    val animatedPullOffset by animateFloatAsState(
        targetValue = if (isRefreshing) triggerDistancePx else pullOffsetPx,
        animationSpec = tween(durationMillis = if (isRefreshing) 200 else 250),
        label = "pullOffset",
    )

    // The indicator moves by the full animated offset, while the scrolling column moves by half of
    // it.
    val heroContentOffsetDp = with(density) { animatedPullOffset.toDp() }
    val heroTextOffsetDp = with(density) { (animatedPullOffset * 0.5f).toDp() }
    // Fraction of the trigger reached, clamped to 0..1; for example, 110px of 220px gives 0.5.
    val pullProgress = (animatedPullOffset / triggerDistancePx).coerceIn(0f, 1f)

    // Keyed on isRefreshing, so it runs on the first composition and on every change; when a
    // refresh ends, the offset is cleared so the animation settles back to 0.
    LaunchedEffect(isRefreshing) {
        AppLogger.d(TAG, "home pull refresh state changed: isRefreshing=$isRefreshing")
        if (!isRefreshing) {
            pullOffsetPx = 0f
        }
    }

    // Turns over-scroll at the top of the list into a pull-to-refresh offset.
    val pullRefreshGesture = remember(scrollState, triggerDistancePx, pullStartSlopPx, maxPullDistancePx, isRefreshing) {
        // Rebuilt whenever a remember key changes; this gives fresh private pull state and a
        // current captured isRefreshing value.
        object : NestedScrollConnection {
            /**
             * Raw downward travel in pixels, including the slop portion, capped at max plus slop.
             */
            private var topPullDistancePx = 0f
            /**
             * Set by the first consumed top pull; a release only triggers a refresh if this is
             * set.
             */
            private var isPullArmed = false
            /**
             * Last quarter-of-trigger bucket written to the log, so drag logging happens once per
             * bucket rather than per frame.
             */
            private var lastLoggedProgress = -1
            /**
             * Marks that onPreScroll already took this frame's downward delta, so onPostScroll
             * does not apply it a second time.
             */
            private var handledTopPullInPreScroll = false

            /**
             * Clears only the tracking fields; callers zero pullOffsetPx themselves where needed.
             */
            private fun resetPullState() {
                topPullDistancePx = 0f
                isPullArmed = false
                lastLoggedProgress = -1
                handledTopPullInPreScroll = false
            }

            /**
             * Non-user sources such as flings are ignored. An upward drag first retracts any
             * visible pull before the content scrolls: with an offset of 50 and available.y of
             * -80, consumed is -50, the offset becomes 0 and the state resets, and the remaining
             * -30 passes on to the scroll.
             */
            override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
                if (source != NestedScrollSource.UserInput) return Offset.Zero
                handledTopPullInPreScroll = false
                if (available.y < 0f && pullOffsetPx > 0f) {
                    val consumed = available.y.coerceAtLeast(-pullOffsetPx)
                    pullOffsetPx += consumed
                    if (pullOffsetPx <= 0f) {
                        resetPullState()
                    }
                    return Offset(0f, consumed)
                }
                // An upward move with no visible pull disarms the gesture, so a later downward
                // drag has to cover the slop again.
                if (available.y < 0f) {
                    resetPullState()
                }
                // Pre-scroll takes downward drags only when the content is at the very top and no
                // refresh is running; the other cases fall through to the child and to
                // onPostScroll.
                if (isRefreshing || available.y <= 0f || scrollState.value != 0) {
                    return Offset.Zero
                }
                handledTopPullInPreScroll = true
                return consumeTopPull(available.y)
            }

            /**
             * Fallback for downward deltas the child left over, for example when the content
             * reaches the top partway through a drag.
             */
            override fun onPostScroll(
                consumed: Offset,
                available: Offset,
                source: NestedScrollSource,
            ): Offset {
                // The delta was already handled in onPreScroll for this frame; the flag is cleared
                // for the next one.
                if (handledTopPullInPreScroll) {
                    handledTopPullInPreScroll = false
                    return Offset.Zero
                }
                if (source != NestedScrollSource.UserInput || isRefreshing || available.y <= 0f) {
                    return Offset.Zero
                }
                // Content that is still scrolled away from the top cancels any partial pull.
                if (scrollState.value != 0) {
                    resetPullState()
                    return Offset.Zero
                }
                // The pull is not armed on a frame in which the child still scrolled; arming waits
                // for a frame with no child scroll, and once armed, any leftover is used.
                if (!isPullArmed && consumed.y != 0f) {
                    return Offset.Zero
                }
                return consumeTopPull(available.y)
            }

            /**
             * Runs after the drag's fling. It triggers only if the pull is armed, reached the
             * trigger and no refresh is running, and it always returns Velocity.Zero so it
             * consumes none of the leftover velocity.
             */
            override suspend fun onPostFling(consumed: Velocity, available: Velocity): Velocity {
                AppLogger.d(
                    TAG,
                    "home pull refresh release nestedScroll: armed=$isPullArmed, " +
                        "pull=${pullOffsetPx.toInt()}px, trigger=${triggerDistancePx.toInt()}px, " +
                        "refreshing=$isRefreshing",
                )
                if (isPullArmed && pullOffsetPx >= triggerDistancePx && !isRefreshing) {
                    AppLogger.i(TAG, "home pull refresh trigger: source=nestedScroll")
                    triggerRefresh()
                }
                // Zeroed even when a refresh fires; the animation target then switches to the
                // trigger distance once isRefreshing turns true.
                pullOffsetPx = 0f
                resetPullState()
                return Velocity.Zero
            }

            // The first PULL_START_SLOP of travel is absorbed before the visible pull starts.
            private fun consumeTopPull(deltaY: Float): Offset {
                // The first consumed delta arms the pull and restarts the travel count from zero.
                if (!isPullArmed) {
                    isPullArmed = true
                    topPullDistancePx = 0f
                    AppLogger.d(
                        TAG,
                        "home pull refresh armed by nestedScroll: scroll=${scrollState.value}, refreshing=$isRefreshing",
                    )
                }

                // Worked example with a 66px slop and a 330px cap: travel 50 plus a delta of 40
                // gives 90, the visible pull moves from 0 to 24, and only 24 of the 40 is reported
                // as consumed.
                val previousVisiblePull = (topPullDistancePx - pullStartSlopPx).coerceIn(0f, maxPullDistancePx)
                // The cap stops extra travel from building up beyond what can be shown.
                topPullDistancePx = (topPullDistancePx + deltaY).coerceAtMost(maxPullDistancePx + pullStartSlopPx)
                val visiblePull = (topPullDistancePx - pullStartSlopPx).coerceIn(0f, maxPullDistancePx)
                val visibleDelta = visiblePull - previousVisiblePull
                // Returns nothing while still inside the slop or already at the cap, so the child
                // receives the whole delta.
                if (visibleDelta <= 0f) {
                    return Offset.Zero
                }

                pullOffsetPx = visiblePull
                // Quarter-of-trigger buckets; for example, 110px of 220px gives 2.
                val progress = (visiblePull / triggerDistancePx * 4).toInt()
                if (progress != lastLoggedProgress) {
                    lastLoggedProgress = progress
                    AppLogger.d(
                        TAG,
                        "home pull refresh drag nestedScroll: pull=${visiblePull.toInt()}px, " +
                            "trigger=${triggerDistancePx.toInt()}px, scroll=${scrollState.value}",
                    )
                }
                // Reports only the visible change as consumed, so that pre-scroll and post-scroll
                // accounting match the movement on screen.
                return Offset(0f, visibleDelta)
            }
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(ringColors.bgMain)
            .pointerInput(triggerDistancePx, pullStartSlopPx, maxPullDistancePx, isRefreshing) {
                awaitEachGesture {
                    // requireUnconsumed = false, so the gesture is still tracked when a child such
                    // as a clickable card has already consumed the down event.
                    val down = awaitFirstDown(requireUnconsumed = false)
                    // A gesture that starts while refreshing or while the content is scrolled away
                    // from the top is ignored for its whole duration.
                    if (isRefreshing || scrollState.value != 0) return@awaitEachGesture

                    // overPull mirrors topPullDistancePx for this single gesture; loggedArmed also
                    // serves as the arming flag checked at release.
                    var overPull = 0f
                    var loggedArmed = false
                    var loggedProgress = -1

                    // Loops until the tracked pointer lifts or disappears from the event.
                    while (true) {
                        val event = awaitPointerEvent()
                        // The pointer that went down is matched by id; if it is missing from the
                        // event, the gesture ends.
                        val change = event.changes.firstOrNull { it.id == down.id } ?: break
                        if (!change.pressed) break

                        // Positive dy is downward finger movement between two consecutive events.
                        val dy = change.position.y - change.previousPosition.y
                        if (dy > 0f && scrollState.value == 0) {
                            if (!loggedArmed) {
                                loggedArmed = true
                                AppLogger.d(
                                    TAG,
                                    "home pull refresh armed by pointer: scroll=${scrollState.value}, refreshing=$isRefreshing",
                                )
                            }
                            // Same slop and cap arithmetic as consumeTopPull: the visible pull is
                            // the travel minus the slop, clamped to 0..max.
                            val previousVisiblePull = (overPull - pullStartSlopPx).coerceIn(0f, maxPullDistancePx)
                            overPull = (overPull + dy).coerceAtMost(maxPullDistancePx + pullStartSlopPx)
                            val visiblePull = (overPull - pullStartSlopPx).coerceIn(0f, maxPullDistancePx)
                            val visibleDelta = visiblePull - previousVisiblePull
                            if (visibleDelta > 0f) {
                                pullOffsetPx = visiblePull
                                // Marked consumed only when the visible pull actually grew, so
                                // movement inside the slop stays available to other handlers.
                                change.consume()
                                val progress = (visiblePull / triggerDistancePx * 4).toInt()
                                if (progress != loggedProgress) {
                                    loggedProgress = progress
                                    AppLogger.d(
                                        TAG,
                                        "home pull refresh drag pointer: pull=${visiblePull.toInt()}px, " +
                                            "trigger=${triggerDistancePx.toInt()}px, scroll=${scrollState.value}",
                                    )
                                }
                            }
                        } else if (dy < 0f && overPull > 0f) {
                            // Retraction example with a 66px slop: overPull 100 shows 34; a dy of
                            // -50 leaves 50, which shows 0, so the offset clears and the change is
                            // consumed. Inside the slop the visible delta is 0 and nothing is
                            // consumed.
                            val previousVisiblePull = (overPull - pullStartSlopPx).coerceIn(0f, maxPullDistancePx)
                            overPull = (overPull + dy).coerceAtLeast(0f)
                            val visiblePull = (overPull - pullStartSlopPx).coerceIn(0f, maxPullDistancePx)
                            pullOffsetPx = visiblePull
                            val visibleDelta = visiblePull - previousVisiblePull
                            if (visibleDelta < 0f) {
                                change.consume()
                            }
                        }
                    }

                    AppLogger.d(
                        TAG,
                        "home pull refresh release pointer: armed=$loggedArmed, pull=${pullOffsetPx.toInt()}px, " +
                            "trigger=${triggerDistancePx.toInt()}px, refreshing=$isRefreshing",
                    )
                    // Any downward move at the top counts as armed, even inside the slop; the
                    // offset must also reach the trigger, and no refresh may be running.
                    if (loggedArmed && pullOffsetPx >= triggerDistancePx && !isRefreshing) {
                        AppLogger.i(TAG, "home pull refresh trigger: source=pointer")
                        triggerRefresh()
                    }
                    // Cleared after every tracked gesture; a running refresh keeps the content
                    // held through the animation target instead.
                    pullOffsetPx = 0f
                }
            }
            .nestedScroll(pullRefreshGesture),
        contentAlignment = Alignment.TopStart,
    ) {
        // The indicator only appears past 5% progress; for example, with a 220px trigger it needs
        // more than 11px of animated offset.
        if (pullProgress > 0.05f) {
            Box(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .offset(y = heroContentOffsetDp - INDICATOR_SIZE)
                    .size(INDICATOR_SIZE)
                    .padding(top = RingSpacing.xs),
                contentAlignment = Alignment.Center,
            ) {
                PullRefreshIndicator(
                    progress = pullProgress,
                    isRefreshing = isRefreshing,
                    modifier = Modifier.size(24.dp),
                )
            }
        }
        // The offset is applied after verticalScroll and padding, so the whole scrolled content
        // shifts by half of the pull.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(scrollState)
                .padding(horizontal = 22.dp)
                .offset(y = heroTextOffsetDp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Spacer(Modifier.height(RingSpacing.xs))

            // Copied into a local val so the null check smart-casts; with no sync time the status
            // row shows the no-data label.
            val lastSyncAtMs = latestSyncAt
            val syncUpdateAt = if (lastSyncAtMs != null) {
                syncUpdateTimeText(
                    lastUpdateAt = lastSyncAtMs,
                )
            } else {
                null
            }
            HomeHeroSection(
                brandName = brandName,
                isConnected = hasConnectedDevice,
                hasDevice = hasDevice,
                status = deviceStatus,
                batteryLevel = batteryLevel,
                syncUpdateAt = syncUpdateAt,
                onClick = {
                    if (hasConnectedDevice) {
                        navController.navigate(Routes.DeviceManage.route)
                    } else {
                        navController.navigate(Routes.DeviceScan.route)
                    }
                },
            )
            Spacer(Modifier.height(RingSpacing.xs))
            // A null access state counts as not visible; the connect action is offered only when
            // it is explicitly true.
            if (aiAccessState?.isVisible == true) {
                HomeAiHealthSummaryCard(
                    state = homeAiHealthAnalysis,
                    onClick = {
                        AppLogger.d(
                            TAG,
                            "home AI detail navigate: selectedDate=${homeAiHealthAnalysis.analysisDate}, score=${homeAiHealthAnalysis.score}",
                        )
                        navController.navigate(Routes.AiAnalysisDetail.createRoute(homeAiHealthAnalysis.analysisDate))
                    },
                )
            } else {
                HomeDailyDiscoveryCard(
                    showsConnectAction = aiAccessState?.showsConnectAction == true,
                    onConnect = { navController.navigate(Routes.DeviceScan.route) },
                )
            }
            Spacer(Modifier.height(RingSpacing.sm))

            // A null score shows "--". With 450 total minutes the duration formats as 7 hours and
            // 30 minutes, while the detail uses whole hours only, so 90 deep minutes shows as 1.
            SleepSummaryCard(
                score = sleepScore?.toString() ?: "--",
                duration = sleepSummary?.let {
                    stringResource(R.string.home_sleep_duration_format, it.totalMinutes / 60, it.totalMinutes % 60)
                } ?: stringResource(R.string.common_no_data),
                detail = sleepSummary?.let {
                    stringResource(R.string.home_sleep_detail_format, it.deepMinutes / 60, it.lightMinutes / 60)
                } ?: stringResource(R.string.home_sleep_wear_prompt),
                onClick = { navController.navigate(Routes.SleepDetail.route) },
            )
            Spacer(Modifier.height(RingSpacing.sm))

            // A missing summary formats as 0 meters; the formatter returns separate value and unit
            // text for the card.
            val todayDistanceFormatted = unitFormatter.formatDistanceMeters((stepSummary?.totalDistanceMeters ?: 0).toDouble())
            ActivitySummaryCard(
                steps = stepSummary?.totalSteps ?: 0,
                stepGoal = stepGoal,
                distanceText = todayDistanceFormatted.valueText,
                distanceUnitText = todayDistanceFormatted.unitText,
                calorie = stepSummary?.totalCaloriesKcal ?: 0,
                onClick = { navController.navigate(Routes.SportHome.route) },
            )

            // Adds scroll space of bottomContentPadding (72dp by default) below the last card.
            Spacer(Modifier.height(bottomContentPadding))
        }
    }
}

/**
 * Stacks the tappable device status row above the brand name, drawn in the accent color.
 */
@Composable
private fun HomeHeroSection(
    brandName: String,
    isConnected: Boolean,
    hasDevice: Boolean,
    status: HomeDeviceStatus,
    batteryLevel: String,
    syncUpdateAt: String?,
    onClick: () -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth().padding(top = RingSpacing.sm)) {
        DeviceStatusRow(
            isConnected = isConnected,
            hasDevice = hasDevice,
            status = status,
            batteryLevel = batteryLevel,
            syncUpdateAt = syncUpdateAt,
            onClick = onClick,
        )
        Spacer(Modifier.height(RingSpacing.md))
        Text(text = brandName, style = heroTitleStyle(), color = LocalRingColors.current.accent)
    }
}

/**
 * Tappable status card with a badge, battery chip and sync label, plus a trailing control chosen
 * by device state.
 */
@Composable
private fun DeviceStatusRow(
    isConnected: Boolean,
    hasDevice: Boolean,
    status: HomeDeviceStatus,
    batteryLevel: String,
    syncUpdateAt: String?,
    onClick: () -> Unit,
) {
    val ringColors = LocalRingColors.current
    // With a sync time, the label uses the primary text color, dimmed to 0.58 alpha when
    // disconnected; without one, it uses the tertiary color at 0.76.
    val syncAlpha = if (isConnected) 1f else 0.58f
    val syncTint = syncUpdateAt?.let { ringColors.textPrimary.copy(alpha = syncAlpha) } ?: ringColors.textTertiary.copy(alpha = 0.76f)
    PressScaleButton(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(ringColors.surface2)
            .padding(horizontal = RingSpacing.lg, vertical = RingSpacing.md),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(RingSpacing.md),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(RingSpacing.xs),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(RingSpacing.xs)) {
                    DeviceStatusBadge(status = status)
                    RingChip(
                        text = batteryLevel,
                        tone = PillTone.NEUTRAL,
                        icon = null,
                        cornerRadius = 10.dp,
                        horizontalPadding = 7.dp,
                        verticalPadding = 3.dp,
                        textSize = 10.sp,
                        iconSize = 12.dp,
                    )
                }
                RingMetaLabel(
                    text = syncUpdateAt ?: stringResource(com.oblafen.ring.R.string.common_no_data),
                    color = syncTint,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // No device shows a spinner; a device that is not connected shows a refresh button
            // that runs the same onClick as the card, which leads to scanning; a connected device
            // shows a chevron.
            if (!hasDevice) {
                CircularProgressIndicator(color = ringColors.accent, modifier = Modifier.padding(start = RingSpacing.xs))
            } else if (!isConnected) {
                IconButton(onClick = onClick, modifier = Modifier.padding(start = RingSpacing.xs)) {
                    Icon(Icons.Default.Refresh, contentDescription = stringResource(com.oblafen.ring.R.string.device_scan_reconnect), tint = ringColors.accent)
                }
            } else {
                Icon(
                    Icons.Default.ChevronRight,
                    contentDescription = null,
                    tint = ringColors.textTertiary,
                    modifier = Modifier.padding(start = RingSpacing.xs).size(18.dp),
                )
            }
        }
    }
}

/**
 * Two equal-weight metric halves for steps and distance, above a row that spreads the step goal
 * and the calorie count to opposite ends.
 */
@Composable
private fun ActivitySummaryCard(
    steps: Int,
    stepGoal: Int,
    distanceText: String,
    distanceUnitText: String,
    calorie: Int,
    onClick: () -> Unit,
) {
    RingElevatedCard(
        modifier = Modifier.fillMaxWidth(),
        onClick = onClick,
        shape = RingRadius.lg,
        contentPadding = PaddingValues(RingSpacing.lg),
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(RingSpacing.md)) {
            Row(horizontalArrangement = Arrangement.spacedBy(RingSpacing.md)) {
                Row(
                    modifier = Modifier.weight(1f),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    ActivityMetricLabel(label = stringResource(R.string.home_steps_label))
                    // Steps have no unit, so an empty unit string is passed.
                    RingUnitValue(
                        value = steps.toString(),
                        unit = "",
                        valueStyle = RingTextStyles.MetricMd,
                        unitStyle = RingTextStyles.Caption,
                        color = LocalRingColors.current.textPrimary,
                    )
                }
                Row(
                    modifier = Modifier.weight(1f),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    ActivityMetricLabel(label = stringResource(R.string.home_distance_label))
                    RingUnitValue(
                        value = distanceText,
                        unit = distanceUnitText,
                        valueStyle = RingTextStyles.MetricMd,
                        unitStyle = RingTextStyles.Caption,
                        color = LocalRingColors.current.textPrimary,
                    )
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(RingSpacing.xs),
                ) {
                    Icon(
                        Icons.Default.Flag,
                        contentDescription = null,
                        tint = LocalRingColors.current.textTertiary,
                        modifier = Modifier.size(14.dp),
                    )
                    RingMetaLabel(
                        text = stringResource(R.string.home_goal_label, stepGoal),
                        color = LocalRingColors.current.textTertiary,
                        style = RingTextStyles.Small,
                    )
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.LocalFireDepartment, contentDescription = null, tint = LocalRingColors.current.warning, modifier = Modifier.size(14.dp))
                    Text(text = "$calorie ${stringResource(R.string.common_unit_kcal)}", color = LocalRingColors.current.textSecondary, style = RingTextStyles.Small)
                }
            }
        }
    }
}

/**
 * Emits a label and a trailing spacer into the caller's layout; the width spacer only separates
 * items when it is called inside a Row, as the activity card does.
 */
@Composable
private fun ActivityMetricLabel(label: String) {
    Text(
        text = label,
        color = LocalRingColors.current.textSecondary,
        style = RingTextStyles.Small,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
    Spacer(Modifier.width(RingSpacing.xs))
}

/**
 * Shows a spinner while refreshing; otherwise a refresh icon fades in with progress. At progress
 * 0.4, the layer alpha is 0.7 and the tint alpha is 0.4, and the two combine.
 */
@Composable
private fun PullRefreshIndicator(
    progress: Float,
    isRefreshing: Boolean,
    modifier: Modifier = Modifier,
) {
    if (isRefreshing) {
        CircularProgressIndicator(
            modifier = modifier,
            strokeWidth = 2.dp,
            color = LocalRingColors.current.accent,
        )
    } else {
        Icon(
            imageVector = Icons.Default.Refresh,
            contentDescription = null,
            modifier = modifier.graphicsLayer { alpha = (0.5f + (progress * 0.5f)).coerceAtMost(1f) },
            tint = LocalRingColors.current.accent.copy(alpha = progress.coerceAtMost(1f)),
        )
    }
}

/**
 * Composable only because it reads string resources. It returns the trimmed text, or null when it
 * is blank or equals the literal sentinel, the localized no-analysis text or the no-data label;
 * for example, "  Good sleep  " gives "Good sleep".
 */
@Composable
internal fun validHomeAiInsightText(raw: String): String? {
    val noAnalysisToken = stringResource(R.string.home_ai_no_analysis_result)
    val noDataLabel = stringResource(R.string.common_no_data)
    val trimmed = raw.trim()
    return trimmed.takeIf { it.isNotEmpty() && it != "__no_analysis__" && it != noAnalysisToken && it != noDataLabel }
}

/**
 * Modifier order matters here: clip comes before background and clickable so the fill and ripple
 * follow the rounded shape, and padding comes last so the whole card stays tappable.
 */
@Composable
private fun SleepSummaryCard(score: String, duration: String, detail: String, onClick: () -> Unit) {
    val pc = LocalRingColors.current
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RingRadius.lg)
            .background(pc.surface2)
            .border(1.dp, pc.dividerThin, RingRadius.lg)
            .clickable(onClick = onClick)
            .padding(horizontal = RingSpacing.lg, vertical = RingSpacing.md),
    ) {
        Column {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Image(
                        painterResource(R.drawable.ic_moon),
                        null,
                        modifier = Modifier.size(16.dp),
                        colorFilter = ColorFilter.tint(pc.accent),
                    )
                    Spacer(Modifier.width(RingSpacing.sm))
                    Text(
                        stringResource(R.string.home_sleep_title),
                        color = pc.textPrimary,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                // Circular badge showing the sleep score
                Box(
                    modifier = Modifier
                        .size(40.dp)
                        .clip(RingRadius.pill)
                        .border(2.dp, pc.accentBorderMedium, RingRadius.pill),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        score,
                        color = pc.accent,
                        style = MaterialTheme.typography.titleMedium,
                    )
                }
            }
            Spacer(Modifier.height(RingSpacing.sm))
            Text(
                duration,
                color = pc.textPrimary,
                style = MaterialTheme.typography.titleLarge,
            )
            Spacer(Modifier.height(RingSpacing.xs))
            Text(
                detail,
                color = pc.textTertiary,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}
