/*
 * Draws the email-and-code registration form. When the auth state's screen is RESET_PASSWORD, the
 * same form is reused for resetting a password. The screen keeps no form data of its own: field
 * values, busy flags, cooldown, strength and error all come from AuthUiState. Every edit or tap is
 * sent back as an AuthIntent through onIntent, so text only changes once the caller passes in an
 * updated state. Remembered focus requesters chain the email, code, password and confirmation
 * fields through keyboard Next actions, ending in a Go action that submits. Private helpers draw
 * the header, the password fields and the strength meter, and AuthAgreementCheckbox is the one
 * public helper.
 */
package com.oblafen.ring.ui.login

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.oblafen.ring.R
import com.oblafen.ring.ui.theme.LocalRingColors

/**
 * Stateless apart from remembered focus requesters and scroll state, so it can be driven entirely
 * from state snapshots. Nearly every input is disabled while state.isBusy is true.
 */
@Composable
fun RegisterScreen(state: AuthUiState, onIntent: (AuthIntent) -> Unit) {
    val scheme = LocalRingColors.current
    // Remembered so the same requester instances survive recomposition and stay attached to their
    // fields. The email field needs none because no other field's action moves focus back to it.
    val codeFocus = remember { FocusRequester() }
    val passwordFocus = remember { FocusRequester() }
    val confirmationFocus = remember { FocusRequester() }
    // This single flag switches the header title, the description text, the first password label,
    // the submit text, and whether the agreement checkbox or a plain spacer is shown.
    val isResetPassword = state.screen == AuthScreen.RESET_PASSWORD
    // Device language tag, passed along when requesting a verification code.
    val locale = LocalConfiguration.current.locales[0]?.toLanguageTag().orEmpty()
    Box(Modifier.fillMaxSize().background(scheme.bgMain)) {
        // Capping the width at 480dp and aligning to TopCenter keeps the form as a centered column
        // on wide screens. The inset paddings come after verticalScroll in the chain, so they sit
        // inside the scrolling content. The keyboard and system bars therefore add space that can
        // be scrolled past instead of covering the lower fields.
        Column(
            Modifier
                .align(Alignment.TopCenter)
                .fillMaxHeight()
                .widthIn(max = 480.dp)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .statusBarsPadding()
                .navigationBarsPadding()
                .imePadding()
                .padding(horizontal = 24.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            RegistrationHeader(
                isBusy = state.isBusy,
                isResetPassword = isResetPassword,
                onIntent = onIntent,
            )
            Spacer(Modifier.height(30.dp))
            if (isResetPassword) {
                Text(
                    text = stringResource(R.string.auth_reset_description),
                    style = MaterialTheme.typography.bodySmall,
                    color = scheme.textSecondary,
                )
                Spacer(Modifier.height(18.dp))
            }

            AuthFieldLabel(R.string.auth_email_label)
            // The field shows state.registrationEmail and dispatches each edit as an intent. A
            // caller that ignores ChangeRegistrationEmail leaves the text frozen. The keyboard's
            // Next action jumps to the code field.
            OutlinedTextField(
                value = state.registrationEmail,
                onValueChange = { onIntent(AuthIntent.ChangeRegistrationEmail(it)) },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(50.dp)
                    .testTag("auth_registration_email_field"),
                enabled = !state.isBusy,
                placeholder = { Text(stringResource(R.string.auth_email_placeholder)) },
                leadingIcon = {
                    Icon(
                        painter = painterResource(R.drawable.ic_auth_email),
                        contentDescription = null,
                        tint = scheme.textTertiary,
                    )
                },
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Email,
                    imeAction = ImeAction.Next,
                    autoCorrectEnabled = false,
                ),
                keyboardActions = KeyboardActions(onNext = { codeFocus.requestFocus() }),
                singleLine = true,
                shape = RoundedCornerShape(8.dp),
                colors = authFieldColors(),
            )

            Spacer(Modifier.height(14.dp))
            AuthFieldLabel(R.string.auth_register_code_label)
            // The code field takes weight 1f, so it gets whatever width remains after the fixed
            // 106dp send button and the 10dp gap.
            Row(
                modifier = Modifier,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // NumberPassword only selects a numeric keypad. No visual transformation is set,
                // so the typed code stays readable. Next moves focus on to the new-password field.
                OutlinedTextField(
                    value = state.verificationCode,
                    onValueChange = { onIntent(AuthIntent.ChangeVerificationCode(it)) },
                    modifier = Modifier
                        .weight(1f)
                        .height(50.dp)
                        .focusRequester(codeFocus)
                        .testTag("auth_verification_code_field"),
                    enabled = !state.isBusy,
                    placeholder = { Text(stringResource(R.string.auth_register_code_placeholder)) },
                    leadingIcon = {
                        Icon(
                            painter = painterResource(R.drawable.ic_auth_code),
                            contentDescription = null,
                            tint = scheme.textTertiary,
                        )
                    },
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.NumberPassword,
                        imeAction = ImeAction.Next,
                    ),
                    keyboardActions = KeyboardActions(onNext = { passwordFocus.requestFocus() }),
                    singleLine = true,
                    shape = RoundedCornerShape(8.dp),
                    colors = authFieldColors(),
                )
                // Enabled only when nothing is busy and the cooldown is exactly zero. For example,
                // codeCooldownSeconds = 30 disables the button and shows the cooldown label
                // formatted with 30. Each tap passes the device language tag along with the send
                // request.
                OutlinedButton(
                    onClick = { onIntent(AuthIntent.SendVerificationCode(locale)) },
                    modifier = Modifier
                        .width(106.dp)
                        .height(50.dp)
                        .testTag("auth_send_code_button"),
                    enabled = !state.isBusy && state.codeCooldownSeconds == 0,
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.outlinedButtonColors(
                        containerColor = scheme.accentSoft,
                        contentColor = scheme.accent,
                        disabledContainerColor = scheme.surface3,
                        disabledContentColor = scheme.textTertiary,
                    ),
                ) {
                    // The sending check comes before the cooldown check, so the spinner replaces
                    // any label while a send is in flight.
                    if (state.isSendingCode) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(18.dp),
                            strokeWidth = 2.dp,
                            color = scheme.accent,
                        )
                    } else {
                        // The cooldown format string receives the remaining seconds. Once the
                        // cooldown reaches zero, the plain send label returns together with the
                        // enabled state.
                        val label = if (state.codeCooldownSeconds > 0) {
                            stringResource(R.string.auth_register_cooldown_format, state.codeCooldownSeconds)
                        } else {
                            stringResource(R.string.auth_register_send_code)
                        }
                        Text(label, maxLines = 1, style = MaterialTheme.typography.labelMedium)
                    }
                }
            }

            Spacer(Modifier.height(14.dp))
            // Only the label differs between modes; the value, visibility flag and intents are the
            // same for registration and reset. Next moves focus to the confirmation field.
            RegistrationPasswordField(
                labelRes = if (isResetPassword) {
                    R.string.account_password_new
                } else {
                    R.string.auth_register_password_label
                },
                placeholderRes = R.string.auth_register_password_placeholder,
                value = state.registrationPassword,
                visible = state.isRegistrationPasswordVisible,
                enabled = !state.isBusy,
                tag = "auth_registration_password_field",
                focusRequester = passwordFocus,
                imeAction = ImeAction.Next,
                onNext = { confirmationFocus.requestFocus() },
                onValueChange = { onIntent(AuthIntent.ChangeRegistrationPassword(it)) },
                onToggle = { onIntent(AuthIntent.ToggleRegistrationPasswordVisibility) },
            )
            // The meter follows only the first password field and reads its level from
            // state.passwordStrength, not from the text typed here.
            PasswordStrength(state.passwordStrength)

            Spacer(Modifier.height(14.dp))
            // Uses the shield icon in place of the default lock and ends the focus chain with a Go
            // action.
            RegistrationPasswordField(
                labelRes = R.string.auth_register_confirm_label,
                placeholderRes = R.string.auth_register_confirm_placeholder,
                iconRes = R.drawable.ic_auth_shield_check,
                value = state.confirmationPassword,
                visible = state.isConfirmationPasswordVisible,
                enabled = !state.isBusy,
                tag = "auth_confirmation_password_field",
                focusRequester = confirmationFocus,
                imeAction = ImeAction.Go,
                onNext = {
                    if (state.canSubmitRegistration) {
                        // Applies the same canSubmitRegistration rule as the submit button's
                        // enabled flag, so pressing Go on the keyboard cannot submit a form the
                        // button would refuse.
                        onIntent(AuthIntent.SubmitRegistration)
                    }
                },
                onValueChange = { onIntent(AuthIntent.ChangeConfirmationPassword(it)) },
                onToggle = { onIntent(AuthIntent.ToggleConfirmationPasswordVisibility) },
            )
            // In reset mode the agreement checkbox is replaced by a 24dp spacer. In registration
            // mode the checkbox's own 14dp vertical padding provides the gap before the error
            // banner or button.
            if (isResetPassword) {
                Spacer(Modifier.height(24.dp))
            } else {
                AuthAgreementCheckbox(state = state, onIntent = onIntent)
            }

            // Shown only when state.error is non-null, placed directly above the submit button
            // with 14dp below it.
            state.error?.let { AuthErrorBanner(it, Modifier.padding(bottom = 14.dp)) }
            // Both registration and reset send the same SubmitRegistration intent. Whether the
            // button is enabled depends entirely on state.canSubmitRegistration.
            Button(
                onClick = { onIntent(AuthIntent.SubmitRegistration) },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(50.dp)
                    .testTag("auth_registration_button"),
                enabled = state.canSubmitRegistration,
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = scheme.accent,
                    contentColor = scheme.bgDeep,
                    disabledContainerColor = scheme.accent.copy(alpha = 0.5f),
                    disabledContentColor = scheme.bgDeep.copy(alpha = 0.7f),
                ),
            ) {
                // The spinner and an 8dp gap are placed before the label inside the button's row
                // content while a submission is running.
                if (state.isRegistrationSubmitting) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        strokeWidth = 2.dp,
                        color = scheme.bgDeep,
                    )
                    Spacer(Modifier.size(8.dp))
                }
                // The reset case is checked first, so reset mode keeps its submit label even while
                // submitting. The loading label appears only in registration mode.
                Text(
                    text = when {
                        isResetPassword -> stringResource(R.string.auth_reset_submit)
                        state.isRegistrationSubmitting -> {
                            stringResource(R.string.auth_register_loading)
                        }
                        else -> stringResource(R.string.auth_register_submit)
                    },
                    fontWeight = FontWeight.SemiBold,
                )
            }
            // Footer row that offers a route back to the login screen, like the header's back
            // button.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 12.dp, bottom = 18.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = stringResource(R.string.auth_register_existing),
                    style = MaterialTheme.typography.labelMedium,
                    color = scheme.textTertiary,
                )
                TextButton(
                    onClick = { onIntent(AuthIntent.BackToLogin) },
                    enabled = !state.isBusy,
                ) {
                    // An explicit text color overrides the button's own disabled content color, so
                    // the dimmed color for the busy state has to be chosen here.
                    Text(
                        text = stringResource(R.string.auth_register_back_login),
                        color = if (state.isBusy) scheme.textTertiary else scheme.accent,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }
        }
    }
}

/**
 * Lays out a back button, a title in the middle, and a trailing 38dp spacer. The spacer mirrors
 * the 38dp back button, so the weighted title is centered across the whole row rather than in the
 * space after the button.
 */
@Composable
private fun RegistrationHeader(
    isBusy: Boolean,
    onIntent: (AuthIntent) -> Unit,
    isResetPassword: Boolean,
) {
    val scheme = LocalRingColors.current
    // Read here because stringResource is composable and cannot be called inside the
    // non-composable semantics block below.
    val backDescription = stringResource(R.string.common_back)
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon's contentDescription is null and the label is set on the button through
        // semantics, so accessibility services announce the back action once.
        IconButton(
            onClick = { onIntent(AuthIntent.BackToLogin) },
            modifier = Modifier
                .size(38.dp)
                .background(scheme.surface2, CircleShape)
                .border(1.dp, scheme.borderWeak, CircleShape)
                .testTag("auth_registration_back")
                .semantics {
                    contentDescription = backDescription
                },
            enabled = !isBusy,
        ) {
            Icon(
                painter = painterResource(R.drawable.ic_back),
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = scheme.textPrimary,
            )
        }
        Text(
            text = stringResource(
                if (isResetPassword) R.string.auth_reset_title else R.string.auth_register_title,
            ),
            modifier = Modifier.weight(1f),
            color = scheme.textTertiary,
            letterSpacing = 1.6.sp,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.titleMedium,
        )
        Spacer(Modifier.size(38.dp))
    }
}

/**
 * Draws a label followed by a password field whose masking and eye icon follow the visible flag.
 * The caller chooses imeAction. Both the Next and Go keyboard actions call the same onNext
 * callback, so whichever action the keyboard shows triggers it. iconRes defaults to the lock icon
 * unless the caller passes another drawable.
 */
@Composable
private fun RegistrationPasswordField(
    @StringRes labelRes: Int,
    @StringRes placeholderRes: Int,
    value: String,
    @DrawableRes iconRes: Int = R.drawable.ic_auth_lock,
    visible: Boolean,
    enabled: Boolean,
    tag: String,
    focusRequester: FocusRequester,
    imeAction: ImeAction,
    onNext: () -> Unit,
    onValueChange: (String) -> Unit,
    onToggle: () -> Unit,
) {
    val scheme = LocalRingColors.current
    // The description names the action the toggle will perform: hide while the password is
    // visible, show while it is masked.
    val toggleContentDescription = stringResource(
        if (visible) {
            R.string.auth_password_hide
        } else {
            R.string.auth_password_show
        },
    )
    AuthFieldLabel(labelRes)
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier
            .fillMaxWidth()
            .height(50.dp)
            .focusRequester(focusRequester)
            .testTag(tag),
        enabled = enabled,
        placeholder = { Text(stringResource(placeholderRes)) },
        leadingIcon = {
            Icon(
                painter = painterResource(iconRes),
                contentDescription = null,
                tint = scheme.textTertiary,
            )
        },
        trailingIcon = {
            IconButton(
                onClick = onToggle,
                modifier = Modifier.semantics {
                    contentDescription = toggleContentDescription
                },
                enabled = enabled,
            ) {
                Icon(
                    painter = painterResource(
                        if (visible) R.drawable.ic_auth_eye_off else R.drawable.ic_auth_eye,
                    ),
                    contentDescription = null,
                    tint = scheme.textTertiary,
                )
            }
        },
        visualTransformation = if (visible) {
            VisualTransformation.None
        } else {
            PasswordVisualTransformation()
        },
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.Password,
            imeAction = imeAction,
        ),
        keyboardActions = KeyboardActions(
            onNext = { onNext() },
            onGo = { onNext() },
        ),
        singleLine = true,
        shape = RoundedCornerShape(8.dp),
        colors = authFieldColors(),
    )
}

/**
 * Draws three bar segments and a short label. A segment gets the strength color when its index is
 * below strength.ordinal. For example, an ordinal of 2 fills the first two bars and leaves the
 * third in the divider color.
 */
@Composable
private fun PasswordStrength(strength: PasswordStrength) {
    val scheme = LocalRingColors.current
    val color = when (strength) {
        PasswordStrength.EMPTY -> scheme.textTertiary
        PasswordStrength.WEAK -> scheme.warning
        PasswordStrength.MEDIUM -> scheme.success
        PasswordStrength.STRONG -> scheme.accent
    }
    // EMPTY has no label, and the empty string below stands in so the row keeps its shape.
    val text = when (strength) {
        PasswordStrength.EMPTY -> null
        PasswordStrength.WEAK -> R.string.auth_register_strength_weak
        PasswordStrength.MEDIUM -> R.string.auth_register_strength_medium
        PasswordStrength.STRONG -> R.string.auth_register_strength_strong
    }
    Row(
        modifier = Modifier.padding(top = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        repeat(3) { index ->
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(3.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(
                        if (index < strength.ordinal) color else scheme.dividerThick,
                    ),
            )
        }
        // The fixed 54dp width keeps the three bars the same length whether the label is empty or
        // holds the longest strength text.
        Text(
            text = text?.let { stringResource(it) } ?: "",
            modifier = Modifier.width(54.dp),
            color = color,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

/**
 * prefixRes serves two purposes: it is the toggle's accessibility description and the prefix text
 * passed to AuthLegalLinks. The checked look is drawn by hand from state.hasAcceptedAgreement.
 */
@Composable
fun AuthAgreementCheckbox(
    state: AuthUiState,
    onIntent: (AuthIntent) -> Unit,
    @StringRes prefixRes: Int = R.string.auth_register_legal_prefix,
) {
    val scheme = LocalRingColors.current
    val agreementDescription = stringResource(prefixRes)
    Row(
        Modifier.fillMaxWidth().padding(vertical = 14.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 48dp outer box is the touch target, while the visible box is only 20dp. The
        // toggleable ignores the new value it receives and just sends ToggleAgreement, so the
        // checked state changes only when the caller flips hasAcceptedAgreement in the state.
        Box(
            Modifier
                .size(48.dp)
                .testTag("auth_agreement_toggle")
                .semantics { contentDescription = agreementDescription }
                .toggleable(
                    value = state.hasAcceptedAgreement,
                    enabled = !state.isBusy,
                    role = Role.Checkbox,
                    onValueChange = { onIntent(AuthIntent.ToggleAgreement) },
                ),
            contentAlignment = Alignment.Center,
        ) {
            // The visible box is filled and bordered with the accent color when checked, and has
            // an empty background with a tertiary border when unchecked.
            Box(
                Modifier
                    .size(20.dp)
                    .clip(RoundedCornerShape(5.dp))
                    .background(
                        if (state.hasAcceptedAgreement) scheme.accent else scheme.bgMain,
                    )
                    .border(
                        1.dp,
                        if (state.hasAcceptedAgreement) scheme.accent else scheme.textTertiary,
                        RoundedCornerShape(5.dp),
                    ),
                contentAlignment = Alignment.Center,
            ) {
                // The check mark is drawn only in the accepted state, in the deep background color
                // so it stands out against the accent fill.
                if (state.hasAcceptedAgreement) {
                    Text(
                        "✓",
                        color = scheme.bgDeep,
                        style = MaterialTheme.typography.labelMedium,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
        Spacer(Modifier.width(6.dp))
        // The legal links take the remaining row width through weight 1f and are disabled along
        // with the toggle while busy.
        AuthLegalLinks(
            prefixRes,
            state.isBusy,
            onIntent,
            Modifier.weight(1f),
            0.dp,
            Alignment.Start,
        )
    }
}
