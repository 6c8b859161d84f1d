package com.oblafen.ring.ui.profile.account

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import com.oblafen.ring.R

/**
 * Renders the password reveal action in an authentication field.
 *
 * @property visible Whether the password characters are currently visible.
 */
internal class AccountPasswordFieldIconContent(
    private val visible: Boolean
) {
    /** Draws the reveal icon with a localized content description. */
    @Composable
    operator fun invoke() {
        // The icon stays the same in both states. Only the description changes, naming the tap's
        // effect: hide when visible, show when hidden.
        Icon(
            painter = painterResource(R.drawable.ic_auth_eye),
            contentDescription = stringResource(
                if (visible) R.string.auth_password_hide else R.string.auth_password_show
            )
        )
    }
}
