/*
 * Shows the profile user-info form built from UserInfoViewModel state and sends each edit back to
 * the model as a UserInfoEvent. The state is mapped once per composition into
 * RingUserInfoFormValues, so the form fields and the picker dialog show the same values. Local
 * activePicker state chooses which bottom picker is open. A non-null toastMessage is shown once
 * and then cleared through the model.
 */
package com.oblafen.ring.ui.profile.userinfo

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.oblafen.ring.R
import com.oblafen.ring.ui.common.RingTopBar
import com.oblafen.ring.ui.common.RingUserInfoBottomPickerDialog
import com.oblafen.ring.ui.common.RingUserInfoFormFields
import com.oblafen.ring.ui.common.RingUserInfoFormValues
import com.oblafen.ring.ui.common.RingUserInfoPicker
import com.oblafen.ring.ui.common.rememberRingUserInfoPickerOptions
import com.oblafen.ring.ui.theme.RingSpacing
import com.oblafen.ring.ui.theme.localRingColors
import androidx.compose.runtime.LaunchedEffect

/**
 * When controller is null the top bar's back action does nothing.
 */
@Composable
fun UserInfoScreen(
    controller: NavHostController? = null,
    model: UserInfoViewModel = viewModel(factory = UserInfoViewModel.Factory()),
) {
    val scheme = localRingColors.current
    val owner = LocalLifecycleOwner.current
    val context = LocalContext.current   // ← 在 Composable 作用域内获取 Context
    // Collection is tied to this owner's lifecycle, so state updates stop while the screen is not
    // at least started.
    val uiState by model.uiState.collectAsStateWithLifecycle(owner.lifecycle)
    // Null means no picker dialog is open. This uses remember, so it survives recomposition but
    // not a configuration change.
    var activePicker by remember { mutableStateOf<RingUserInfoPicker?>(null) }

    val formValues = uiState.toFormValues()
    val pickerOptions = rememberRingUserInfoPickerOptions()

    // 处理 Toast
    LaunchedEffect(uiState.toastMessage) {
        // Clearing the message right after showing it resets the effect key to null, so an
        // identical message sent later changes the key again and shows another toast.
        uiState.toastMessage?.let { msg ->
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
            model.onEvent(UserInfoEvent.ClearToast)
        }
    }

    Column(modifier = Modifier.fillMaxSize().background(scheme.bgMain)) {
        // weight(1f) gives the scrolling form all the height left after the bottom md spacer, and
        // verticalScroll lets a long form scroll inside that space.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 22.dp)
        ) {
            Spacer(Modifier.height(RingSpacing.lg))
            RingTopBar(
                title = stringResource(R.string.profile_menu_user_info),
                onBack = { controller?.popBackStack() },
                horizontalPadding = 0.dp,
            )
            Spacer(Modifier.height(RingSpacing.xs))
            RingUserInfoFormFields(
                values = formValues,
                pickerOptions = pickerOptions,
                onNicknameChange = { model.onEvent(UserInfoEvent.SetNickname(it)) },
                onPickerClick = { activePicker = it },
            )
            Spacer(Modifier.height(RingSpacing.sm))
        }
        Spacer(Modifier.height(RingSpacing.md))
    }

    // The dialog is composed after the Column, so it appears over the form rather than inside the
    // scrolling content.
    activePicker?.let { picker ->
        RingUserInfoBottomPickerDialog(
            picker = picker,
            values = formValues,
            pickerOptions = pickerOptions,
            onDismiss = { activePicker = null },
            onConfirm = { selectedPicker, index ->
                when (selectedPicker) {
                    RingUserInfoPicker.Sex -> model.onEvent(UserInfoEvent.SetSex(index))
                    RingUserInfoPicker.Height -> model.onEvent(UserInfoEvent.SetHeight(index))
                    RingUserInfoPicker.Weight -> model.onEvent(UserInfoEvent.SetWeight(index))
                    RingUserInfoPicker.Age -> model.onEvent(UserInfoEvent.SetAge(index))
                    RingUserInfoPicker.SkinColor -> model.onEvent(UserInfoEvent.SetSkinColor(index))
                    else -> Unit
                }
                activePicker = null
            },
        )
    }
}

/**
 * Copies the six displayed fields of the state into the form values one-to-one, without changing
 * them.
 */
private fun UserInfoUiState.toFormValues() = RingUserInfoFormValues(
    nickname = nickname,
    height = height,
    weight = weight,
    sex = sex,
    age = age,
    skinColor = skinColor,

)
