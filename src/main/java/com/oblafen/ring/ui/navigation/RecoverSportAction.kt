/*
 * Stops a recovered sport session when invoked, reading the controller and prompt from Compose
 * state at call time. The stop runs in a coroutine on the given scope, and a shared in-flight flag
 * stays raised until it finishes.
 */
package com.oblafen.ring.ui.navigation

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.oblafen.ring.R
import com.oblafen.ring.data.ble.command.RingResult
import com.oblafen.ring.data.ble.contract.RingSportController
import com.oblafen.ring.data.ble.contract.SportRecoveryPrompt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Stops a recovered sport session and reports the outcome with a toast. */
internal class RecoverSportAction(
    private val scope: CoroutineScope,
    private val sportController: State<RingSportController?>,
    private val recoveryPrompt: State<SportRecoveryPrompt?>,
    private val recoveredSportActionInFlight: MutableState<Boolean>,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        // A missing controller, prompt or session id returns early, before the in-flight flag is
        // raised.
        val controller = sportController.value ?: return
        val prompt = recoveryPrompt.value ?: return
        val sessionId = prompt.sessionId ?: return
        recoveredSportActionInFlight.value = true

        scope.launch {
            try {
                val result = controller.stopSport(sessionId)
                Toast.makeText(
                    context,
                    context.getString(
                        if (result is RingResult.Success) R.string.sport_stopping else R.string.sport_end_failed,
                    ),
                    Toast.LENGTH_SHORT,
                ).show()
            } catch (e: Exception) {
                // A thrown exception gets the same failure toast as a non-success result.
                Toast.makeText(context, context.getString(R.string.sport_end_failed), Toast.LENGTH_SHORT).show()
            } finally {
                // This sits in finally, so the flag clears after success, failure or an exception.
                recoveredSportActionInFlight.value = false
            }
        }
    }
}
