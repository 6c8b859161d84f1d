package com.oblafen.ring.ui.profile.account

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.oblafen.ring.R
import com.oblafen.ring.ui.theme.LocalRingColors

/**
 * Renders the verification-code button with loading and cooldown feedback.
 *
 * @property state Immutable operation and cooldown state.
 */
internal class EmailSendCodeButtonContent(
    private val state: AccountSecurityUiState
) {
    /** Draws either a progress indicator or the cooldown/default caption. */
    @Composable
    operator fun RowScope.invoke() {
        // Sending wins over cooldown: while a request is in flight, the spinner shows even if a
        // countdown is set.
        if (state.isSendingCode) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                strokeWidth = 2.dp
            )
        } else {
            // A positive cooldown shows the remaining seconds, so 42 becomes "42s". Zero or a
            // negative value shows the send-code caption.
            Text(
                text = if (state.codeCooldownSeconds > 0) {
                    "${state.codeCooldownSeconds}s"
                } else {
                    stringResource(R.string.auth_register_send_code)
                },
                color = LocalRingColors.current.accent
            )
        }
    }
}
