/*
 * Collects a nickname, sex, height, weight, age and skin color during onboarding, and hands them
 * to onComplete once a set of local checks passes. Each field lives in remembered Compose state
 * with a starting value. Tapping a field sets activePicker, which opens a bottom picker dialog.
 * Confirming in that dialog writes the chosen value back into the matching state and closes it.
 * The form and the dialog both read a RingUserInfoFormValues object that is rebuilt from that
 * state on every recomposition.
 */
package com.oblafen.ring.ui.onboarding

import android.os.SystemClock
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.oblafen.ring.R
import com.oblafen.ring.core.logging.AppLogger
import com.oblafen.ring.domain.user.UserSkinColor
import com.oblafen.ring.ui.common.RingTopBar
import com.oblafen.ring.ui.common.RingUserInfoBottomPickerDialog
import com.oblafen.ring.ui.common.RingUserInfoFormFields
import com.oblafen.ring.ui.common.RingUserInfoFormValues
import com.oblafen.ring.ui.common.RingUserInfoPicker
import com.oblafen.ring.ui.common.rememberRingUserInfoPickerOptions
import com.oblafen.ring.ui.theme.LocalRingColors
import com.oblafen.ring.ui.theme.RingRadius
import com.oblafen.ring.ui.theme.RingSpacing

@Composable
fun UserInfoSetupScreen(
    showBack: Boolean = false,
    onBack: () -> Unit = {},
    onComplete: (
        nickname: String,
        sex: Int,
        heightCm: Int,
        weightKg: Int,
        age: Int,
        skinColor: Int,
    ) -> Unit,
) {
    val colors = LocalRingColors.current
    val context = LocalContext.current

    // Logs the time from first composition until the first frame is drawn.
    val mountedAt = remember { SystemClock.elapsedRealtime() }
    LaunchedEffect(Unit) {
        // withFrameNanos suspends until the next frame is produced, so the elapsed milliseconds
        // run from the remembered mount time to that frame. Because the effect is keyed on Unit,
        // it runs once for each time the screen enters composition.
        withFrameNanos {
            val elapsed = SystemClock.elapsedRealtime() - mountedAt
            AppLogger.i("Onboarding", "PERF UserInfo first frame cost=${elapsed}ms")
        }
    }
    // These values use remember rather than rememberSaveable, so they survive recomposition but
    // are reset to these starting values when the screen is recreated.
    var nickname by remember { mutableStateOf("") }
    var sex by remember { mutableIntStateOf(0) }
    var height by remember { mutableIntStateOf(170) }
    var weight by remember { mutableIntStateOf(60) }
    var age by remember { mutableIntStateOf(25) }
    var skinColor by remember { mutableIntStateOf(2) }
    var validationError by remember { mutableStateOf<String?>(null) }
    // A null value means no dialog is shown. A non-null value chooses which picker the bottom
    // dialog opens for.
    var activePicker by remember { mutableStateOf<RingUserInfoPicker?>(null) }
    // This is rebuilt on each recomposition instead of being remembered, so the form fields and
    // the dialog both see the latest state values.
    val values = RingUserInfoFormValues(
        nickname = nickname,
        height = height,
        weight = weight,
        sex = sex,
        age = age,
        skinColor = skinColor,
    )
    // The weight range matches the 10..255 check run on submit. Age is bounded here by the picker
    // range, and the submit checks have no age case.
    val pickerOptions = rememberRingUserInfoPickerOptions(
        weightRange = 10..255,
        ageRange = 1..150,
    )

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.bgDeep),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // weight(1f) gives this scrolling column all the height left over, which keeps the button
        // column below it pinned to the bottom of the screen.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 22.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Spacer(modifier = Modifier.height(RingSpacing.lg))

            RingTopBar(
                title = stringResource(R.string.onboarding_user_info_title),
                onBack = onBack,
                showBack = showBack,
                horizontalPadding = 0.dp,
                actions = {},
            )

            Spacer(modifier = Modifier.height(RingSpacing.xs))
            Text(
                text = stringResource(R.string.onboarding_user_info_subtitle),
                color = colors.textSecondary,
                style = MaterialTheme.typography.bodySmall,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth(),
            )

            Spacer(modifier = Modifier.height(RingSpacing.lg))

            RingUserInfoFormFields(
                values = values,
                pickerOptions = pickerOptions,
                onNicknameChange = { nickname = it },
                onPickerClick = { activePicker = it },
                nicknameLabel = stringResource(R.string.user_info_nickname),
                nicknamePlaceholder = stringResource(R.string.user_info_nickname_placeholder),
                nicknameMaxLength = 20,
            )
            Spacer(modifier = Modifier.height(RingSpacing.sm))
        }

        // This column sits outside the scroll area, and navigationBarsPadding keeps the button
        // above the system navigation bar.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(horizontal = 22.dp, vertical = RingSpacing.lg),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The message stays on screen until the next button press evaluates the checks again.
            // A passing press sets it back to null, which removes it.
            validationError?.let { error ->
                Text(
                    text = error,
                    color = colors.danger,
                    style = MaterialTheme.typography.labelMedium,
                    modifier = Modifier.padding(bottom = RingSpacing.sm),
                )
            }

            Button(
                onClick = {
                    val normalizedNickname = nickname.trim()
                    validationError = when {
                        normalizedNickname.isEmpty() ->
                            context.getString(R.string.onboarding_user_info_name_required)
                        // Height is checked against 100..220 on submit, while the picker options
                        // above are given no height range.
                        height !in 100..220 ->
                            context.getString(R.string.onboarding_user_info_invalid_height)
                        weight !in 10..255 ->
                            context.getString(R.string.onboarding_user_info_invalid_weight)
                        sex !in 0..1 ->
                            context.getString(R.string.onboarding_user_info_invalid_gender)
                        !UserSkinColor.isValid(skinColor) ->
                            context.getString(R.string.onboarding_user_info_invalid_skin_color)
                        else -> null
                    }

                    if (validationError == null) {
                        AppLogger.i(
                            "Onboarding",
                            "submit user info: nickname=$normalizedNickname, height=$height, weight=$weight, sex=$sex, age=$age, skinColor=$skinColor",
                        )
                        // The trimmed nickname is what gets passed on. The arguments follow the
                        // callback's declared order, which puts sex before height and weight, not
                        // the order the fields appear in the log line.
                        onComplete(normalizedNickname, sex, height, weight, age, skinColor)
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp),
                shape = RingRadius.lg,
                colors = ButtonDefaults.buttonColors(
                    containerColor = colors.accent,
                    contentColor = colors.bgDeep,
                ),
            ) {
                Text(text = stringResource(R.string.onboarding_user_info_next))
            }

            Spacer(modifier = Modifier.height(RingSpacing.md))

            Text(
                text = stringResource(R.string.onboarding_user_info_footer),
                color = colors.textTertiary,
                style = MaterialTheme.typography.labelSmall,
                textAlign = TextAlign.Center,
            )
        }
    }

    // The dialog is declared after the outer Column, so it is composed only while a picker is
    // active. onDismiss clears activePicker without changing any value.
    activePicker?.let { picker ->
        RingUserInfoBottomPickerDialog(
            picker = picker,
            values = values,
            pickerOptions = pickerOptions,
            onDismiss = { activePicker = null },
            onConfirm = { selected, value ->
                when (selected) {
                    // Each branch writes the confirmed value into the state that matches the
                    // picker. Any other picker falls through to else and changes nothing, but
                    // activePicker is still cleared below, so the dialog closes in every case.
                    RingUserInfoPicker.Sex -> sex = value
                    RingUserInfoPicker.Height -> height = value
                    RingUserInfoPicker.Weight -> weight = value
                    RingUserInfoPicker.Age -> age = value
                    RingUserInfoPicker.SkinColor -> skinColor = value
                    else -> Unit
                }
                activePicker = null
            },
        )
    }
}
