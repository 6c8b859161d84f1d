/*
 * Renders the sign-in screen from an AuthUiState and turns each user action into an AuthIntent
 * passed to onIntent, so form text, busy flags and errors all live with the caller and this code
 * only reads them. LoginScreen lays out a language picker, the email and password fields, an
 * optional error banner, the login and guest buttons and an agreement checkbox. The fields and
 * secondary buttons are disabled while state.isBusy is true, and the login button follows
 * state.canSubmitLogin instead. The helpers below build field labels, field colours, the error
 * banner, legal-document links and the language badge, which reads the configuration locale rather
 * than the state.
 */
package com.oblafen.ring.ui.login

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.oblafen.ring.R
import com.oblafen.ring.domain.auth.AuthError
import com.oblafen.ring.ui.auth.authErrorMessageRes
import com.oblafen.ring.ui.theme.LocalRingColors

/**
 * Entry point of the screen. It holds no copy of the form: each field shows the value from state
 * and sends every edit out as an intent, so text only changes on screen once the caller hands back
 * a new state. The only local state is the menu-open flag and the focus requester, both kept with
 * remember so that recomposition does not reset them.
 */
@Composable
fun LoginScreen(
    state: AuthUiState,
    onIntent: (AuthIntent) -> Unit,
) {
    val ringColors = LocalRingColors.current
    // One requester is shared by two places: the password field attaches it with focusRequester,
    // and the email field's onNext action calls requestFocus on it, which moves focus from email
    // to password when the keyboard's Next key is pressed.
    val passwordFocusRequester = remember { FocusRequester() }
    // Menu expansion is kept in the composable rather than in AuthUiState, so the caller never
    // sees it; the chip sets it to true, and both dismissing the menu and picking an option set it
    // back to false.
    var isLanguageMenuExpanded by remember { mutableStateOf(false) }
    // Resolved here, in composable scope, because the semantics block on the chip below is a plain
    // lambda where stringResource cannot be called.
    val languageMenuDescription = stringResource(R.string.auth_language)

    // BoxWithConstraints exposes maxHeight, which the inner column uses as its minimum height.
    // Because imePadding sits on this box, the height it reports shrinks while the keyboard is
    // shown.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(ringColors.bgMain)
            .imePadding(),
    ) {
        // Decorative glow behind the top 280dp. The 700f radius is in pixels, not dp, so the glow
        // looks larger on low-density screens and smaller on high-density ones. It fades from
        // accent at 18 percent alpha to transparent, centred in the box.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(280.dp)
                .background(
                    Brush.radialGradient(
                        colors = listOf(
                            ringColors.accent.copy(alpha = 0.18f),
                            Color.Transparent,
                        ),
                        radius = 700f,
                    ),
                ),
        )

        // Modifier order matters here. fillMaxHeight makes the scroll viewport fill the box,
        // widthIn(max = 480.dp) followed by fillMaxWidth caps the width on wide screens while
        // TopCenter keeps the column centred, and heightIn(min = maxHeight) comes after
        // verticalScroll so the scrolled content is at least one viewport tall. The system-bar
        // insets and padding are applied inside that minimum.
        Column(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .fillMaxHeight()
                .widthIn(max = 480.dp)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .heightIn(min = maxHeight)
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(horizontal = 24.dp, vertical = 10.dp),
        ) {
            // Full-width row whose only child is the language chip, aligned to the end.
            Box(modifier = Modifier.fillMaxWidth()) {
                // The outer box is 48dp tall while the visible pill inside it is 34dp, so the
                // touch target is larger than what is drawn. It carries the click, the Role.Button
                // and the description, and it is disabled while busy, so the language cannot be
                // changed during a request.
                Box(
                    modifier = Modifier
                        .align(Alignment.CenterEnd)
                        .height(48.dp)
                        .testTag("auth_language_button")
                        .semantics { contentDescription = languageMenuDescription }
                        .clickable(
                            enabled = !state.isBusy,
                            role = Role.Button,
                            onClick = { isLanguageMenuExpanded = true },
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    // RoundedCornerShape(50) is a percentage, which turns the row into a pill.
                    // clip comes before background so the fill follows the pill shape, and the
                    // border is given the same shape.
                    Row(
                        modifier = Modifier
                            .height(34.dp)
                            .clip(RoundedCornerShape(50))
                            .background(ringColors.accentSoft)
                            .border(1.dp, ringColors.accentBorderWeak, RoundedCornerShape(50))
                            .padding(horizontal = 11.dp),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            painter = painterResource(R.drawable.ic_auth_globe),
                            contentDescription = null,
                            // Accessibility: the button itself carries the language-menu label,
                            // so the glyph, the badge text and the chevron are removed from the a11y tree.
                            modifier = Modifier
                                .size(15.dp)
                                .clearAndSetSemantics {},
                            tint = ringColors.accent,
                        )
                        // The badge text comes from the current configuration locale, not from
                        // AuthUiState, so it only changes once the configuration reflects the
                        // chosen language.
                        Text(
                            text = currentLanguageBadge(),
                            modifier = Modifier.clearAndSetSemantics {},
                            color = ringColors.accent,
                            style = MaterialTheme.typography.labelSmall,
                        )
                        Icon(
                            painter = painterResource(R.drawable.ic_auth_chevron_down),
                            contentDescription = null,
                            modifier = Modifier
                                .size(10.dp)
                                .clearAndSetSemantics {},
                            tint = ringColors.accent,
                        )
                    }

                    // The menu is anchored to the enclosing 48dp box. Each option clears the open
                    // flag before sending its SelectLanguage intent, so the menu closes whatever
                    // the caller does with the choice.
                    DropdownMenu(
                        expanded = isLanguageMenuExpanded,
                        onDismissRequest = { isLanguageMenuExpanded = false },
                        containerColor = ringColors.surface2,
                    ) {
                        LanguageOption(
                            textRes = R.string.auth_language_zh_cn,
                            onClick = {
                                isLanguageMenuExpanded = false
                                onIntent(AuthIntent.SelectLanguage(AuthLanguage.ZH_CN))
                            },
                        )
                        LanguageOption(
                            textRes = R.string.auth_language_zh_tw,
                            onClick = {
                                isLanguageMenuExpanded = false
                                onIntent(AuthIntent.SelectLanguage(AuthLanguage.ZH_TW))
                            },
                        )
                        LanguageOption(
                            textRes = R.string.auth_language_en,
                            onClick = {
                                isLanguageMenuExpanded = false
                                onIntent(AuthIntent.SelectLanguage(AuthLanguage.EN))
                            },
                        )
                    }
                }
            }

            Spacer(modifier = Modifier.height(32.dp))

            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Decorative logo with a null content description, so screen readers skip it.
                Image(
                    painter = painterResource(R.drawable.ic_ring),
                    contentDescription = null,
                    modifier = Modifier.size(112.dp),
                )
                Text(
                    text = stringResource(R.string.auth_brand_subtitle),
                    modifier = Modifier.padding(top = 8.dp, bottom = 24.dp),
                    color = ringColors.textSecondary,
                    style = MaterialTheme.typography.titleMedium,
                )

                AuthFieldLabel(R.string.auth_email_label)
                // The value is state.email and each keystroke is sent as ChangeEmail. If the
                // caller ignores the intent, the field keeps showing the old text. Autocorrect is
                // off so addresses are not rewritten, and the Next key moves focus to the password
                // field through the shared requester.
                OutlinedTextField(
                    value = state.email,
                    onValueChange = { onIntent(AuthIntent.ChangeEmail(it)) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(50.dp)
                        .testTag("auth_email_field"),
                    enabled = !state.isBusy,
                    placeholder = {
                        Text(
                            text = stringResource(R.string.auth_email_placeholder),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    },
                    leadingIcon = {
                        Icon(
                            painter = painterResource(R.drawable.ic_auth_mail),
                            contentDescription = null,
                            tint = ringColors.textTertiary,
                        )
                    },
                    keyboardOptions = KeyboardOptions(
                        autoCorrectEnabled = false,
                        keyboardType = KeyboardType.Email,
                        imeAction = ImeAction.Next,
                    ),
                    keyboardActions = KeyboardActions(onNext = { passwordFocusRequester.requestFocus() }),
                    singleLine = true,
                    shape = RoundedCornerShape(8.dp),
                    colors = authFieldColors(),
                )

                Spacer(modifier = Modifier.height(14.dp))
                AuthFieldLabel(R.string.auth_password_label)
                // The label is chosen by the same flag as the eye icon: while the password is
                // visible it uses auth_password_hide, otherwise auth_password_show, so it names
                // what tapping the toggle will do.
                val passwordDescription = stringResource(
                    if (state.isPasswordVisible) {
                        R.string.auth_password_hide
                    } else {
                        R.string.auth_password_show
                    },
                )
                // Password input and target of the shared focus requester. Visibility is driven
                // only by state.isPasswordVisible: when it is false, PasswordVisualTransformation
                // masks the text, and the toggle button just sends TogglePasswordVisibility and
                // waits for the new state.
                OutlinedTextField(
                    value = state.password,
                    onValueChange = { onIntent(AuthIntent.ChangePassword(it)) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(50.dp)
                        .focusRequester(passwordFocusRequester)
                        .testTag("auth_password_field"),
                    enabled = !state.isBusy,
                    placeholder = {
                        Text(
                            text = stringResource(R.string.auth_password_placeholder),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    },
                    leadingIcon = {
                        Icon(
                            painter = painterResource(R.drawable.ic_auth_lock),
                            contentDescription = null,
                            tint = ringColors.textTertiary,
                        )
                    },
                    trailingIcon = {
                        IconButton(
                            enabled = !state.isBusy,
                            onClick = {
                                onIntent(AuthIntent.TogglePasswordVisibility)
                            },
                            modifier = Modifier.testTag("auth_password_toggle"),
                        ) {
                            // The eye icon follows the visibility flag: eye_open while the text is
                            // shown, eye_closed while it is masked.
                            Icon(
                                painter = painterResource(
                                    if (state.isPasswordVisible) {
                                        R.drawable.ic_auth_eye_open
                                    } else {
                                        R.drawable.ic_auth_eye_closed
                                    },
                                ),
                                contentDescription = passwordDescription,
                                tint = ringColors.textTertiary,
                            )
                        }
                    },
                    visualTransformation = if (state.isPasswordVisible) {
                        VisualTransformation.None
                    } else {
                        PasswordVisualTransformation()
                    },
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Password,
                        imeAction = ImeAction.Go,
                    ),
                    keyboardActions = KeyboardActions(
                        onGo = {
                            if (state.canSubmitLogin) {
                                // The keyboard Go action does not pass through the button's
                                // enabled flag, so it checks canSubmitLogin itself; pressing Go
                                // and tapping the button are therefore gated by the same
                                // condition.
                                onIntent(AuthIntent.SubmitLogin)
                            }
                        },
                    ),
                    singleLine = true,
                    shape = RoundedCornerShape(8.dp),
                    colors = authFieldColors(),
                )

                // The banner appears only when state.error is non-null. With an error, the
                // button's top padding drops from 24dp to 14dp, so the spacing becomes 14dp above
                // the banner and 14dp below it instead of a single 24dp gap.
                state.error?.let { error ->
                    AuthErrorBanner(
                        error = error,
                        modifier = Modifier.padding(top = 14.dp),
                    )
                }

                // onClick sends SubmitLogin without checking anything, because enabled =
                // state.canSubmitLogin already blocks clicks. While disabled, the button keeps its
                // accent colour at half alpha and its text at 70 percent alpha, so it still looks
                // like the primary action.
                Button(
                    onClick = { onIntent(AuthIntent.SubmitLogin) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = if (state.error == null) 24.dp else 14.dp)
                        .height(50.dp)
                        .testTag("auth_login_button"),
                    enabled = state.canSubmitLogin,
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = ringColors.accent,
                        contentColor = ringColors.bgDeep,
                        disabledContainerColor = ringColors.accent.copy(alpha = 0.5f),
                        disabledContentColor = ringColors.bgDeep.copy(alpha = 0.7f),
                    ),
                ) {
                    // Only isLoginSubmitting swaps in the spinner; other busy states leave the label as
                    // it is, and the enabled flag alone greys the button.
                    if (state.isLoginSubmitting) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(16.dp),
                                strokeWidth = 2.dp,
                                color = ringColors.bgDeep,
                            )
                            Text(stringResource(R.string.auth_logging_in))
                        }
                    } else {
                        Text(
                            text = stringResource(R.string.auth_login_button),
                            style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.SemiBold),
                        )
                    }
                }

                // Forgot-password and registration links, pushed to opposite ends by SpaceBetween;
                // both are disabled while busy.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    TextButton(
                        onClick = { onIntent(AuthIntent.OpenForgotPassword) },
                        enabled = !state.isBusy,
                    ) {
                        Text(
                            text = stringResource(R.string.auth_forgot_password),
                            color = ringColors.textSecondary,
                            style = MaterialTheme.typography.labelMedium,
                        )
                    }
                    TextButton(
                        onClick = { onIntent(AuthIntent.OpenRegistration) },
                        modifier = Modifier.testTag("auth_register_button"),
                        enabled = !state.isBusy,
                    ) {
                        // The label switches to the registering text if any one of three things
                        // holds: the pending mode is REGISTER, a code is being sent, or
                        // registration is being submitted. For example, isSendingCode alone is
                        // enough to show it.
                        Text(
                            text = if (
                                state.pendingMode == AuthMode.REGISTER ||
                                state.isSendingCode ||
                                state.isRegistrationSubmitting
                            ) {
                                stringResource(R.string.auth_registering)
                            } else {
                                stringResource(R.string.auth_show_register)
                            },
                            color = ringColors.accent,
                            style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.SemiBold),
                        )
                    }
                }

                // The two boxes with weight(1f) split the width left over by the "or" text
                // equally, which draws a thin line on each side of it.
                Row(
                    modifier = Modifier.padding(vertical = 8.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .height(1.dp)
                            .background(ringColors.dividerThin),
                    )
                    Text(
                        text = stringResource(R.string.auth_login_or),
                        modifier = Modifier.padding(horizontal = 12.dp),
                        color = ringColors.textTertiary,
                        style = MaterialTheme.typography.labelSmall,
                    )
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .height(1.dp)
                            .background(ringColors.dividerThin),
                    )
                }

                // The guest button is disabled by isBusy. Only isGuestSubmitting replaces its
                // label with a spinner, so other busy states leave the label in place and only
                // grey out the button.
                OutlinedButton(
                    onClick = { onIntent(AuthIntent.ContinueAsGuest) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(50.dp)
                        .testTag("auth_guest_button"),
                    enabled = !state.isBusy,
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.outlinedButtonColors(
                        contentColor = ringColors.accent,
                        disabledContentColor = ringColors.textTertiary,
                    ),
                    border = BorderStroke(1.dp, ringColors.accentBorderMedium),
                ) {
                    if (state.isGuestSubmitting) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(16.dp),
                            strokeWidth = 2.dp,
                            color = ringColors.accent,
                        )
                    } else {
                        Text(
                            text = stringResource(R.string.auth_use_guest),
                            style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.Medium),
                        )
                    }
                }
            }

            // Changes to the checkbox are sent as ToggleLoginAgreement, never as the
            // register-agreement intent.
            AuthAgreementCheckbox(
                // The shared checkbox is fed the login agreement in place of the register one.
                state = state.copy(
                    hasAcceptedAgreement = state.hasAcceptedLoginAgreement,
                ),
                onIntent = { onIntent(if (it == AuthIntent.ToggleAgreement) AuthIntent.ToggleLoginAgreement else it) },
                prefixRes = R.string.auth_login_legal_prefix,
            )
        }
    }
}

/**
 * Caption above a field, given as a string resource id. fillMaxWidth with the default start
 * alignment keeps the text left-aligned even though the parent column centres its children.
 */
@Composable
fun AuthFieldLabel(textRes: Int) {
    val ringColors = LocalRingColors.current
    Text(
        text = stringResource(textRes),
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 2.dp, bottom = 7.dp),
        color = ringColors.textTertiary,
        letterSpacing = 1.3.sp,
        style = MaterialTheme.typography.labelSmall,
    )
}

/**
 * Composable only because it reads LocalRingColors. The container colour is surface2 in the
 * focused, unfocused and disabled states, so the field background never changes; only the border,
 * text and placeholder colours vary between states. A new TextFieldColors is built on every call.
 */
@Composable
fun authFieldColors(): TextFieldColors {
    val ringColors = LocalRingColors.current
    return OutlinedTextFieldDefaults.colors(
        focusedTextColor = ringColors.textPrimary,
        unfocusedTextColor = ringColors.textPrimary,
        disabledTextColor = ringColors.textSecondary,
        focusedContainerColor = ringColors.surface2,
        unfocusedContainerColor = ringColors.surface2,
        disabledContainerColor = ringColors.surface2,
        cursorColor = ringColors.accent,
        focusedBorderColor = ringColors.accentBorderMedium,
        unfocusedBorderColor = ringColors.dividerThin,
        disabledBorderColor = ringColors.dividerFaint,
        focusedPlaceholderColor = ringColors.textPlaceholder,
        unfocusedPlaceholderColor = ringColors.textPlaceholder,
    )
}

/**
 * Maps the AuthError to a string resource through authErrorMessageRes and shows it next to a
 * warning icon. mergeDescendants lets accessibility services read the row as one node; the icon
 * has a null description, so only the message text is spoken.
 */
@Composable
fun AuthErrorBanner(
    error: AuthError,
    modifier: Modifier = Modifier,
) {
    val ringColors = LocalRingColors.current
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(ringColors.warning.copy(alpha = 0.08f))
            .padding(12.dp)
            .semantics(mergeDescendants = true) {}
            .testTag("auth_error_banner"),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Icon(
            painter = painterResource(R.drawable.ic_auth_warning),
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = ringColors.warning,
        )
        // weight(1f) gives the text all the width left after the 16dp icon and 8dp gap, so long
        // messages wrap inside the banner. The row's Top alignment keeps the icon level with the
        // first line.
        Text(
            text = stringResource(authErrorMessageRes(error)),
            modifier = Modifier.weight(1f),
            color = ringColors.warning,
            textAlign = TextAlign.Start,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

/**
 * Shows a prefix sentence followed by the user-agreement and privacy-policy links. Each link sends
 * its own intent, and both are disabled while isBusy is true. topPadding and horizontalAlignment
 * let callers adjust placement.
 */
@Composable
fun AuthLegalLinks(
    prefixRes: Int,
    isBusy: Boolean,
    onIntent: (AuthIntent) -> Unit,
    modifier: Modifier = Modifier,
    topPadding: Dp = 22.dp,
    horizontalAlignment: Alignment.Horizontal = Alignment.CenterHorizontally,
) {
    val ringColors = LocalRingColors.current
    val prefix = stringResource(prefixRes)
    val userAgreement = stringResource(R.string.auth_user_agreement)
    val privacyPolicy = stringResource(R.string.auth_privacy_policy)
    // Long texts put the links on their own line below the prefix.
    val isStacked = prefix.length + userAgreement.length + privacyPolicy.length > 40

    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(top = topPadding),
        horizontalAlignment = horizontalAlignment,
    ) {
        // The layout is chosen by character count, not measured width, so the result is the same
        // on every screen size. For example, a 20-character prefix plus links of 12 and 10
        // characters gives 42, which is over 40, so the links go on their own line; a total of
        // exactly 40 stays on one row.
        if (isStacked) {
            Text(
                text = prefix,
                color = ringColors.textTertiary,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.labelSmall,
            )
            LegalDocumentLinks(userAgreement, privacyPolicy, isBusy, onIntent)
        } else {
            // Single-row layout, where the prefix is limited to one line so the row keeps a single
            // text height.
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = prefix,
                    color = ringColors.textTertiary,
                    maxLines = 1,
                    style = MaterialTheme.typography.labelSmall,
                )
                LegalDocumentLinks(userAgreement, privacyPolicy, isBusy, onIntent)
            }
        }
    }
}

/**
 * Places the two links side by side with a 4dp gap; the user agreement sends OpenUserAgreement and
 * the privacy policy sends OpenPrivacyPolicy.
 */
@Composable
private fun LegalDocumentLinks(
    userAgreement: String,
    privacyPolicy: String,
    isBusy: Boolean,
    onIntent: (AuthIntent) -> Unit,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        LegalDocumentLink(
            text = userAgreement,
            isBusy = isBusy,
            onClick = { onIntent(AuthIntent.OpenUserAgreement) },
        )
        LegalDocumentLink(
            text = privacyPolicy,
            isBusy = isBusy,
            onClick = { onIntent(AuthIntent.OpenPrivacyPolicy) },
        )
    }
}

/**
 * heightIn(min = 48.dp) gives each link a touch target taller than its small label. While busy,
 * the click is disabled and the text turns to the tertiary colour, so the link looks as inactive
 * as it is.
 */
@Composable
private fun LegalDocumentLink(
    text: String,
    isBusy: Boolean,
    onClick: () -> Unit,
) {
    val ringColors = LocalRingColors.current
    Box(
        modifier = Modifier
            .heightIn(min = 48.dp)
            .clickable(
                enabled = !isBusy,
                role = Role.Button,
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = if (isBusy) ringColors.textTertiary else ringColors.accent,
            maxLines = 1,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

/**
 * One menu row: shows the resolved string and runs onClick, which in LoginScreen closes the menu
 * and sends the chosen language.
 */
@Composable
private fun LanguageOption(
    textRes: Int,
    onClick: () -> Unit,
) {
    DropdownMenuItem(
        text = { Text(stringResource(textRes)) },
        onClick = onClick,
    )
}

/**
 * Reads the first locale of the current configuration; if it is null, both zh checks fail and the
 * English badge is used. For example, zh-HK, zh-TW and zh-MO get the zh_tw badge, zh-CN, zh-SG or
 * plain zh get the zh_cn badge, and any other language, such as ja-JP, gets the en badge. Order
 * matters, since the region test must run before the general zh case.
 */
@Composable
private fun currentLanguageBadge(): String {
    val locale = LocalConfiguration.current.locales[0]
    return when {
        locale?.language == "zh" && locale.country in setOf("TW", "HK", "MO") ->
            stringResource(R.string.auth_language_badge_zh_tw)
        locale?.language == "zh" ->
            stringResource(R.string.auth_language_badge_zh_cn)
        else ->
            stringResource(R.string.auth_language_badge_en)
    }
}
