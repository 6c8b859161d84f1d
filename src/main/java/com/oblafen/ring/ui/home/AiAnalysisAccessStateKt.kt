/*
 * Produces a Compose state deciding whether the home screen shows AI analysis and a connect
 * action. It starts as null, waits for cloud auth, then follows the current user. For a signed-in
 * user it combines the email session, the latest stored device, the connection history and the
 * live BLE state, and passes each result through AiAnalysisAccessPolicy. A new user cancels the
 * previous user's combined flow.
 */
@file:JvmName("AiAnalysisAccessStateKt")

package com.oblafen.ring.ui.home

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.produceState
import androidx.compose.ui.platform.LocalContext
import com.oblafen.ring.RingApp
import com.oblafen.ring.data.ble.model.BleConnectionState
import com.oblafen.ring.data.local.AppDatabase
import com.oblafen.ring.data.local.entity.resolvedDeviceId
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf

@Composable
fun rememberAiAnalysisAccessState(): State<AiAnalysisAccessState?> {
    val app = LocalContext.current.applicationContext as RingApp
    // Keyed on the application instance; null means not yet resolved, which is distinct from a
    // hidden result.
    return produceState<AiAnalysisAccessState?>(initialValue = null, key1 = app) {
        // Runs before emailAuthRepository is read; if that repository is null, the session stream
        // emits a single null and no email is checked.
        app.awaitCloudAuthReady()
        val sessionState = app.emailAuthRepository?.sessionState ?: flowOf(null)
        app.userRepository.currentUser
            .flatMapLatest { user ->
                if (user == null) {
                    // With no user, analysis is hidden but connecting is offered.
                    flowOf(
                        AiAnalysisAccessState(
                            isVisible = false,
                            showsConnectAction = true,
                        ),
                    )
                } else {
                    // combine emits only after all four sources have emitted once. The session
                    // email is used only when its localUserId matches this user.
                    combine(
                        sessionState,
                        app.deviceRepository.observeLatestDevice(user.userId),
                        AppDatabase.getInstance(app)
                            .deviceDao()
                            .observeHasConnectionHistory(user.userId),
                        app.bleClient.connectionState,
                    ) { session, activeDevice, hasHistory, bleState ->
                        val account = session?.takeIf { it.localUserId == user.userId }
                        // A live connection's device takes precedence over the stored device; a
                        // blank deviceId falls back to the MAC, or to an empty string if the MAC
                        // is null.
                        val activeDeviceId = when (bleState) {
                            is BleConnectionState.Connected -> {
                                bleState.device.deviceId.ifBlank {
                                    bleState.device.mac.orEmpty()
                                }
                            }
                            else -> activeDevice?.resolvedDeviceId
                        }
                        // History counts even while disconnected, so a ring connected once keeps
                        // analysis eligible and hides the connect action.
                        val hasConnectedRing =
                            hasHistory || bleState is BleConnectionState.Connected
                        // Example: with no history, no connection and no exclusion, isVisible is
                        // false and showsConnectAction is true; an excluded account gets neither.
                        AiAnalysisAccessState(
                            isVisible = AiAnalysisAccessPolicy.isVisible(
                                hasConnectedRing = hasConnectedRing,
                                email = account?.email,
                                deviceId = activeDeviceId,
                            ),
                            showsConnectAction = !hasConnectedRing &&
                                !AiAnalysisAccessPolicy.isExcluded(
                                    email = account?.email,
                                    deviceId = activeDeviceId,
                                ),
                        )
                    }
                }
            }
            .collect { value = it }
    }
}
