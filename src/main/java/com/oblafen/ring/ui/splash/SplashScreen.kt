/*
 * Picks a single start destination when the splash screen first composes: onboarding while it is
 * incomplete, otherwise main for a signed-in user, or guest when the user is null.
 */
package com.oblafen.ring.ui.splash

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.oblafen.ring.data.user.AppStateRepository
import com.oblafen.ring.domain.user.UserAccount

@Composable
fun SplashScreen(
  user: UserAccount?,
  appStateRepository: AppStateRepository,
  onNavigateToOnboarding: () -> Unit,
  onNavigateToMain: () -> Unit,
  onNavigateAsGuest: () -> Unit
) {
  var hasNavigated by remember { mutableStateOf(false) }
  // The flag is read on first composition only, so later repository changes are not seen here.
  val onboardingCompleted = remember { appStateRepository.isOnboardingCompleted }

  // Runs once per composition; navigation is only triggered the first time.
  LaunchedEffect(Unit) {
    if (hasNavigated) return@LaunchedEffect
    // Set before calling a callback, so a rerun of the effect returns early.
    hasNavigated = true
    when {
      // Onboarding takes priority, so a non-null user with incomplete onboarding still goes to
      // onboarding.
      !onboardingCompleted -> onNavigateToOnboarding()
      user != null -> onNavigateToMain()
      else -> onNavigateAsGuest()
    }
  }
}
