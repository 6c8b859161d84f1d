package com.oblafen.ring

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import androidx.navigation.compose.rememberNavController
import com.oblafen.ring.core.logging.AppLogger
import com.oblafen.ring.data.cloud.AccountDeletionResult
import com.oblafen.ring.data.user.AppLocaleManager
import com.oblafen.ring.data.user.PrivacyConsentStore
import com.oblafen.ring.domain.auth.AppAuthGate
import com.oblafen.ring.domain.auth.AppRootDestination
import com.oblafen.ring.domain.auth.AuthGateDecision
import com.oblafen.ring.domain.auth.LegacyGuestSessionRecoveryPolicy
import com.oblafen.ring.ui.login.FirstLaunchConsentScreen
import com.oblafen.ring.ui.navigation.AppNavGraph
import com.oblafen.ring.ui.navigation.Routes
import com.oblafen.ring.ui.profile.AppUpdateDialog
import com.oblafen.ring.ui.profile.AppUpdateInstaller
import com.oblafen.ring.ui.theme.FontSizeManager
import com.oblafen.ring.ui.theme.RingTheme
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    override fun attachBaseContext(newBase: Context) {
        // The context is wrapped here so that every resource this activity loads uses the
        // app-chosen locale.
        super.attachBaseContext(AppLocaleManager.wrapContext(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // This must come before super.onCreate so the window is built with this theme and not the
        // one the launcher started with.
        setTheme(R.style.Theme_Ring_andriod)
        super.onCreate(savedInstanceState)
        @Suppress("DEPRECATION")
        overridePendingTransition(0, 0)
        enableEdgeToEdge()

        val app = application as RingApp
        AppLocaleManager.initialize(this)

        val consentStore = PrivacyConsentStore(this)
        if (consentStore.hasAccepted()) {
            // The app runtime is only started once privacy consent has been given.
            startConsentedApp(app)
        } else {
            setContent {
                RingTheme {
                    FirstLaunchConsentScreen {
                        // After consent is accepted, startConsentedApp replaces this screen with
                        // the loading indicator.
                        startConsentedApp(app)
                    }
                }
            }
        }
    }

    private fun startConsentedApp(app: RingApp) {
        // The runtime starts here and not in onCreate, so nothing runs before consent is given.
        app.startRuntimeAfterConsent()
        showIdentityLoading()
        lifecycleScope.launch {
            try {
                // Local identity is awaited before cloud auth, and both must finish before
                // showAppContent, because the gate decision there reads currentUser and the cloud
                // session.
                app.awaitLocalIdentityReady()
                app.awaitCloudAuthReady()
                showAppContent(app)
            } catch (e: CancellationException) {
                // Rethrow cancellation so that leaving the activity while startup is still pending
                // does not get logged as a failure or show the error dialog. On the JVM this is
                // the same type that coroutines throw.
                throw e
            } catch (e: Exception) {
                AppLogger.e(TAG, "local identity startup gate failed", e)
                showIdentityInitializationError()
            }
        }
    }

    private fun showIdentityLoading() {
        setContent {
            RingTheme {
                Box(modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
                    CircularProgressIndicator(modifier = Modifier.padding(32.dp))
                }
            }
        }
    }

    private fun showIdentityInitializationError() {
        setContent {
            RingTheme {
                // There are no buttons and dismissal does nothing, so the error is a dead end for
                // this launch.
                AlertDialog(
                    onDismissRequest = {},
                    confirmButton = {},
                    title = { Text(stringResource(R.string.local_identity_error_title)) },
                    text = { Text(stringResource(R.string.local_identity_error_message)) }
                )
            }
        }
    }

    private fun showAppContent(app: RingApp) {
        setContent {
            val fontScaleLevel by FontSizeManager.currentScale.collectAsState()
            val currentUser by app.userRepository.currentUser.collectAsStateWithLifecycle()
            // With no cloudAuthRepository, the session is null, explicit logout counts as false
            // and the gate falls back to SHOW_LOGIN.
            val cloudSession = app.cloudAuthRepository?.sessionState?.collectAsStateWithLifecycle()?.value
            val isExplicitLogout = app.cloudAuthRepository?.explicitlyLoggedOut?.collectAsStateWithLifecycle()?.value
                ?: false
            val appState by app.appStateRepository.state.collectAsStateWithLifecycle()
            val authGateDecision = app.cloudAuthRepository?.getAuthGateDecision(cloudSession, currentUser)
                ?: AuthGateDecision.SHOW_LOGIN
            // This is evaluated on every recomposition, so the result follows changes to the user,
            // onboarding, session and logout state.
            val shouldRecoverLegacySession = LegacyGuestSessionRecoveryPolicy.shouldRecover(
                user = currentUser,
                onboardingCompleted = appState.onboardingCompleted,
                hasCloudSession = cloudSession != null,
                isExplicitLogout = isExplicitLogout,
            )
            val destination = AppAuthGate.destination(
                cloudGateDecision = authGateDecision,
                onboardingCompleted = appState.onboardingCompleted,
                shouldRecoverLegacySession = shouldRecoverLegacySession,
            )
            // The same route is passed as both startDestination and startupAuthDestination below.
            val startDestination = when (destination) {
                AppRootDestination.AUTH -> Routes.Login.route
                AppRootDestination.ONBOARDING -> Routes.Onboarding.route
                AppRootDestination.HOME -> Routes.Home.route
            }
            RingTheme(scale = fontScaleLevel) {
                val navController = rememberNavController()
                val context = LocalContext.current
                val updateInfo by app.appUpdateCoordinator.updateInfo.collectAsStateWithLifecycle()
                val updateState by AppUpdateInstaller.downloadState.collectAsStateWithLifecycle()
                AppNavGraph(
                    navController = navController,
                    userRepository = app.userRepository,
                    appStateRepository = app.appStateRepository,
                    modifier = Modifier.fillMaxSize(),
                    startDestination = startDestination,
                    startupAuthDestination = startDestination,
                )
                val deleteInProgress by app.accountDeletionInProgress.collectAsStateWithLifecycle()
                val deleteResult by app.accountDeletionResult.collectAsStateWithLifecycle()
                // The dialog stays up while deletion runs and remains after CLEANUP_FAILED.
                // SUCCESS only shows while deleteInProgress is still true.
                if (deleteInProgress || deleteResult == AccountDeletionResult.CLEANUP_FAILED) {
                    AlertDialog(
                        onDismissRequest = {},
                        confirmButton = {},
                        title = { Text(stringResource(R.string.settings_delete_data_title)) },
                        text = {
                            Text(
                                stringResource(
                                    when (deleteResult) {
                                        AccountDeletionResult.SUCCESS -> R.string.account_delete_success
                                        AccountDeletionResult.CLEANUP_FAILED -> R.string.account_delete_cleanup_failed
                                        else -> R.string.account_delete_progress
                                    }
                                )
                            )
                        }
                    )
                }
                // The update dialog is shown only while the coordinator exposes an update;
                // dismissing it clears that update through the coordinator.
                updateInfo?.let { info ->
                    AppUpdateDialog(
                        info = info,
                        downloadState = updateState,
                        onDismiss = { app.appUpdateCoordinator.dismissCurrentUpdate() },
                        onUpdate = { AppUpdateInstaller.start(context, info) }
                    )
                }
            }
        }
    }

    private companion object { const val TAG = "MainActivity" }
}
