/*
 * Resumes a recovered sport session when invoked. It maps the prompt's sport type to a route, asks
 * the controller to acknowledge recovery, and navigates only if every step succeeds; otherwise it
 * shows a toast.
 */
package com.oblafen.ring.ui.navigation

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import com.oblafen.ring.R
import com.oblafen.ring.data.ble.contract.RingSportController
import com.oblafen.ring.data.ble.contract.SportRecoveryPrompt
import com.oblafen.ring.ui.sport.activeSportRouteForSdkType

/** Resumes a recovered sport session by opening its active sport route. */
internal class ResumeSportAction(
    private val context: Context,
    private val navController: NavHostController,
    private val sportController: State<RingSportController?>,
    private val recoveryPrompt: State<SportRecoveryPrompt?>,
) : () -> Unit {
    override fun invoke() {
        val controller = sportController.value
        val prompt = recoveryPrompt.value
        val route = activeSportRouteForSdkType(prompt?.sdkSportType)
        // The && chain short-circuits, so acknowledgeRecovery runs only when the controller,
        // prompt and route are all present.
        val resumed = controller != null && prompt != null && route != null &&
            controller.acknowledgeRecovery(prompt.sessionId)
        if (resumed) {
            // With launchSingleTop, a route already on top is not stacked a second time.
            navController.navigate(route) { launchSingleTop = true }
        } else {
            Toast.makeText(
                context,
                context.getString(R.string.sport_already_recording),
                Toast.LENGTH_SHORT,
            ).show()
        }
    }
}
