/*
 * Runs one live workout on the ring from start to finish. On entry it starts a sport through the
 * ring controller unless a session is already active, and five collectors write the controller's
 * flows into the remembered state holders. A 3-second countdown shows while the state is Starting.
 * Once Running, a one-second ticker refreshes the clock used for elapsed time when the ring
 * reports none, and reaching Completed moves on to the session's detail page or pops back. Pause
 * and resume update the label before the ring answers, and ending needs a 1.5-second hold or the
 * exit dialog.
 */
package com.oblafen.ring.ui.sport

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.oblafen.ring.R
import com.oblafen.ring.data.ble.command.RingResult
import com.oblafen.ring.data.ble.model.SportRealtimeData
import com.oblafen.ring.domain.sport.AppSportType
import com.oblafen.ring.domain.sport.SportRuntimeState
import com.oblafen.ring.ui.common.RingTopBar
import com.oblafen.ring.ui.common.rememberUnitFormatter
import com.oblafen.ring.ui.navigation.Routes
import com.oblafen.ring.ui.theme.LocalRingColors
import com.oblafen.ring.ui.theme.gold
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 运动中页面：开始运动并显示实时数据，暂停/继续，长按结束，返回时确认退出。
 * The ring controller comes from LocalRingSportController.
 */
@Composable
fun SportActiveScreen(
    navController: NavHostController,
    sportType: SportType,
    isOutdoor: Boolean,
) {
    val context = LocalContext.current
    val scheme = LocalRingColors.current
    val unitFormatter = rememberUnitFormatter()
    val sportController = LocalRingSportController.current
    val scope = rememberCoroutineScope()
    val sdkSportType = sportType.sdkType(isOutdoor)
    // first throws NoSuchElementException when no AppSportType has this SDK type, so every value
    // sdkType can return must be matched by at least one entry.
    val appSportType = AppSportType.entries.first { it.sdkSportType == sdkSportType }
    val title = stringResource(if (isOutdoor) sportType.outdoorTabResId else sportType.indoorTabResId)

    // Starting is the initial state, so the countdown shows until a collector or a failed start
    // moves it on.
    val sportState = remember { mutableStateOf(SportActiveState.Starting) }
    val activeSessionId = remember { mutableStateOf<String?>(null) }
    val commandMessage = remember { mutableStateOf<String?>(null) }
    val activeSessionDeviceId = remember { mutableStateOf<String?>(null) }
    // Zero means the session start time is not known yet, and the elapsed-time fallback then stays
    // at 0.
    val activeSessionStartTime = remember { mutableLongStateOf(0L) }
    val startCommandAccepted = remember { mutableStateOf(false) }
    val countdownFinished = remember { mutableStateOf(false) }
    // Counts 3, 2, 1, 0, one step per second, in the countdown effect below.
    val countdown = remember { mutableIntStateOf(3) }
    val startTime = remember { mutableLongStateOf(0L) }
    val recoveringFailedStart = remember { mutableStateOf(false) }
    // Seeded from the controller's current runtime state so the pause label is right before the
    // first emission arrives.
    val controllerRuntimeState = remember { mutableStateOf(sportController?.runtimeState?.value ?: SportRuntimeState.IDLE) }
    val realtimeData = remember { mutableStateOf(SportRealtimeData()) }
    // Null means the pause label follows the controller's runtime state; true or false overrides
    // it from the moment the button is tapped.
    val optimisticPaused = remember { mutableStateOf<Boolean?>(null) }
    val sportControlInFlight = remember { mutableStateOf(false) }
    val isPressing = remember { mutableStateOf(false) }
    val holdProgress = remember { mutableFloatStateOf(0f) }
    val showExitConfirm = remember { mutableStateOf(false) }
    // Only refreshed while Running, so the wall-clock fallback for elapsed time freezes in every
    // other state.
    val nowMillis = remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Feedback from commands sent before this screen opened is ignored by the feedback collector.
    val initialFeedbackSequence = remember { sportController?.controlFeedback?.value?.commandSequence ?: 0L }
    val onStop: () -> Unit = { navController.popBackStack() }

    // Keyed on the controller, so a different controller cancels all five collectors and runs the
    // whole start again; with no controller the screen goes straight to StartFailed.
    LaunchedEffect(sportController) {
        val controller = sportController
        if (controller == null) {
            sportState.value = SportActiveState.StartFailed
            commandMessage.value = context.getString(R.string.sport_start_failed)
            return@LaunchedEffect
        }
        // A controller that arrives after the screen opened starts the sport afresh.
        sportState.value = SportActiveState.Starting
        // Each collector is a child of this effect, so it is cancelled when the controller changes
        // or the screen leaves composition.
        launch {
            // The session collector receives the holders for session id, device id, start time,
            // countdown and state, and writes into them.
            controller.activeSession.collect(
                SportSessionCollector(
                    appSportType, context, activeSessionId, sportState, commandMessage, activeSessionDeviceId,
                    activeSessionStartTime, startCommandAccepted, countdownFinished, countdown, startTime,
                )
            )
        }
        launch {
            controller.sessionEvents.collect(
                SportSessionEventCollector(context, activeSessionId, recoveringFailedStart, sportState, commandMessage)
            )
        }
        launch {
            controller.controlFeedback.collect(
                SportControlFeedbackCollector(
                    initialFeedbackSequence, controller, appSportType, context, sportState, commandMessage,
                    recoveringFailedStart, activeSessionId,
                )
            )
        }
        launch {
            controller.runtimeState.collect(
                SportRuntimeStateCollector(controller, context, controllerRuntimeState, sportState, commandMessage)
            )
        }
        // Each realtime sample replaces realtimeData, and the metric grid is rebuilt from it on
        // the next recomposition.
        launch { controller.realtimeSamples.collect(RealtimeDataCollector(realtimeData)) }
        // A session that is already running (e.g. a recovered one) is taken over by the collector.
        if (controller.activeSession.value == null) {
            // The collectors are launched before this call, so they are already subscribed when
            // the start runs.
            val result = controller.startSport(appSportType)
            // The state is overwritten only while it is still Starting, so a state or message a
            // collector has already set is not replaced by the generic failure text.
            if (result !is RingResult.Success && sportState.value == SportActiveState.Starting) {
                sportState.value = SportActiveState.StartFailed
                commandMessage.value = context.getString(R.string.sport_start_failed)
            }
        }
    }
    // Runs once for the screen. Starting from 3 it reaches 0 after three seconds, unless
    // countdownFinished is set first, which ends the loop early.
    LaunchedEffect(Unit) {
        while (!countdownFinished.value && countdown.intValue > 0) {
            delay(1_000)
            countdown.intValue -= 1
        }
    }
    // Restarts on every state change. While Running it ticks nowMillis once a second, and any
    // other state ends the loop and falls through to the Completed check.
    LaunchedEffect(sportState.value) {
        while (sportState.value == SportActiveState.Running) {
            nowMillis.longValue = System.currentTimeMillis()
            delay(1_000)
        }
        if (sportState.value == SportActiveState.Completed) {
            val sessionId = activeSessionId.value
            if (sessionId == null) {
                onStop()
            } else {
                // popUpTo with inclusive removes this screen from the back stack, so back from the
                // detail page does not return to a finished workout.
                navController.navigate(Routes.SportDetail.createRoute(sessionId)) {
                    popUpTo(Routes.SportActive.route) { inclusive = true }
                }
            }
        }
    }
    // Holding the stop button for 1.5 s ends the sport; letting go earlier cancels.
    LaunchedEffect(isPressing.value) {
        // Every press or release restarts this effect, and the reset here sends the ring back to 0
        // when the finger lifts early.
        holdProgress.floatValue = 0f
        if (!isPressing.value) return@LaunchedEffect
        // Fifteen steps of 100 ms make the 1.5 s hold: progress goes 1/15, 2/15 and so on up to
        // 15/15 = 1.0.
        repeat(15) {
            delay(100)
            holdProgress.floatValue = (it + 1) / 15f
        }
        // The finish runs in the screen's scope rather than this effect's, so a change of
        // isPressing, which cancels this effect, does not cancel the finish once it has begun.
        scope.launch {
            finishCurrentSportFromStop(
                context, title, sdkSportType, onStop, sportState, activeSessionId, isPressing, commandMessage,
                sportController,
            )
        }
    }

    // StopUnconfirmed counts as running, so back still asks for confirmation while a stop is
    // unanswered.
    val running = sportState.value == SportActiveState.Running || sportState.value == SportActiveState.StopUnconfirmed
    val onBack: () -> Unit = { if (running) showExitConfirm.value = true else onStop() }
    BackHandler(onBack = onBack)

    val data = realtimeData.value
    // The ring's recordTime is passed with a wall-clock fallback. For example, a start time of
    // 10_000 ms and now at 75_500 ms gives 65 s, and coerceAtLeast(0) keeps a clock behind the
    // start time from giving a negative value.
    val elapsedSeconds = normalizeSportRecordTimeSeconds(
        data.recordTime,
        fallbackSeconds = if (activeSessionStartTime.longValue > 0) {
            ((nowMillis.longValue - activeSessionStartTime.longValue) / 1_000).toInt().coerceAtLeast(0)
        } else {
            0
        }
    )
    // A missing distance is shown as 0 and is also the distance used for pace.
    val distance = unitFormatter.formatDistanceMeters((data.displayDistance ?: 0).toDouble())
    val pace = if (sportType.supportsPace()) {
        unitFormatter.formatSportPace(elapsedSeconds, (data.displayDistance ?: 0).toDouble())
    } else {
        null
    }
    // The order is duration, distance, calories, heart rate, then steps and pace when the type has
    // them; in pairs, six metrics make three full rows.
    val metrics = buildList {
        add(SportDisplayMetric(stringResource(R.string.sport_metric_duration), formatDuration(elapsedSeconds), ""))
        add(SportDisplayMetric(stringResource(R.string.sport_metric_distance), distance.valueText, distance.unitText))
        add(SportDisplayMetric(stringResource(R.string.sport_metric_calories), (data.displayCalories ?: 0).toString(), "kcal"))
        add(
            SportDisplayMetric(
                stringResource(R.string.sport_metric_heart_rate),
                data.heartRate?.toString() ?: "--",
                stringResource(R.string.sport_metric_hr_unit)
            )
        )
        if (sportType.showsStepsInSport()) {
            add(SportDisplayMetric(stringResource(R.string.sport_metric_steps), (data.displaySteps ?: 0).toString(), ""))
        }
        pace?.let { add(SportDisplayMetric(stringResource(R.string.sport_metric_pace), it.valueText, it.unitText)) }
    }
    // The tapped value wins. Otherwise PAUSING already counts as paused, so the button reads
    // resume while the ring is still pausing.
    val paused = optimisticPaused.value ?: (
        controllerRuntimeState.value == SportRuntimeState.PAUSED ||
            controllerRuntimeState.value == SportRuntimeState.PAUSING
        )

    Column(modifier = Modifier.fillMaxSize().background(scheme.bgMain)) {
        RingTopBar(title = title, onBack = onBack)
        Column(
            modifier = Modifier.fillMaxWidth().weight(1f).padding(horizontal = 22.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Once the countdown reaches 0 but no collector has left Starting, an ellipsis
            // replaces the digit.
            if (sportState.value == SportActiveState.Starting) {
                Text(
                    text = if (countdown.intValue > 0) countdown.intValue.toString() else "…",
                    color = gold,
                    style = MaterialTheme.typography.displayLarge
                )
            } else {
                // The metrics are laid out two per row.
                metrics.chunked(2).forEach { row ->
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        row.forEach { metric ->
                            Box(modifier = Modifier.weight(1f)) {
                                SportMetricCell(SportDetailMetric(metric.label, metric.value, metric.unit), scheme)
                            }
                        }
                        // An empty weighted Box keeps a lone last metric at half width instead of
                        // letting it fill the row.
                        if (row.size == 1) Box(modifier = Modifier.weight(1f))
                    }
                }
            }
            // Only a non-empty message is shown.
            commandMessage.value?.takeIf { it.isNotEmpty() }?.let {
                Text(text = it, color = scheme.textSecondary, style = MaterialTheme.typography.bodyMedium)
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth().padding(24.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically
        ) {
            when (sportState.value) {
                SportActiveState.Running, SportActiveState.StopUnconfirmed -> {
                    // Enabled only in Running with no pause or resume in flight, so during
                    // StopUnconfirmed the button stays visible but cannot be tapped.
                    Button(
                        enabled = !sportControlInFlight.value && sportState.value == SportActiveState.Running,
                        onClick = {
                            val newPaused = !paused
                            sportControlInFlight.value = true
                            optimisticPaused.value = newPaused
                            scope.launch {
                                // The optimistic and in-flight holders are passed along so the
                                // outcome of the command can settle them.
                                sendPauseOrResume(
                                    sportController, newPaused, context, activeSessionId, optimisticPaused,
                                    commandMessage, sportControlInFlight,
                                )
                            }
                        }
                    ) {
                        Text(stringResource(if (paused) R.string.sport_resume else R.string.sport_pause))
                    }
                    Box(
                        modifier = Modifier
                            .size(88.dp)
                            .clip(CircleShape)
                            .background(scheme.surface1)
                            .pointerInput(Unit) {
                                awaitPointerEventScope {
                                    // pointerInput is keyed on Unit, so this press loop is not
                                    // restarted by recompositions; press start and end only flip
                                    // isPressing, which drives the hold effect.
                                    awaitStopButtonPress(
                                        onPressStart = { isPressing.value = true },
                                        onPressEnd = { isPressing.value = false },
                                    )
                                }
                            },
                        contentAlignment = Alignment.Center
                    ) {
                        // The progress lambda reads holdProgress when drawing, so the 100 ms steps
                        // redraw the ring without recomposing the whole screen.
                        CircularProgressIndicator(
                            progress = { holdProgress.floatValue },
                            modifier = Modifier.size(88.dp),
                            color = gold
                        )
                        Text(
                            text = stringResource(R.string.sport_hold_to_end),
                            color = scheme.textPrimary,
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                }
                // StartFailed offers only a way back; Starting and every other state show no
                // controls.
                SportActiveState.StartFailed -> Button(onClick = onStop) { Text(stringResource(R.string.common_back)) }
                else -> Unit
            }
        }
    }

    if (showExitConfirm.value) {
        // One dismiss handler serves both a dismiss request from outside the dialog and the cancel
        // button.
        val dismiss = DismissExitConfirm(showExitConfirm)
        // Confirming receives the same arguments as the hold-to-end path, plus the scope and the
        // dialog flag.
        AlertDialog(
            onDismissRequest = dismiss,
            title = { Text(stringResource(R.string.sport_exit_title)) },
            text = { Text(stringResource(R.string.sport_exit_message)) },
            confirmButton = {
                TextButton(
                    onClick = ConfirmExitSport(
                        scope, showExitConfirm, context, title, sdkSportType, onStop, sportState, activeSessionId,
                        isPressing, commandMessage, sportController,
                    )
                ) { Text(stringResource(R.string.common_confirm)) }
            },
            dismissButton = { TextButton(onClick = dismiss) { Text(stringResource(R.string.common_cancel)) } },
            containerColor = scheme.surface1,
            titleContentColor = scheme.textPrimary,
            textContentColor = scheme.textSecondary
        )
    }
}
