/*
 * Renders the profile area from ProfileViewModel's uiState in one of three page modes. ROOT shows
 * the avatar header, its menu groups and a logout button, while other pages show a titled top bar
 * above their own groups. Each menu row reports its ProfileItemData. onItemClick maps the item's
 * string id either to a navigation route or to a view-model event. Toast messages are shown once
 * and then cleared through ProfileEvent.ClearToast. Logout always passes through a confirmation
 * dialog, and the dialog's text and dismiss button differ for guest accounts.
 */
package com.oblafen.ring.ui.profile

import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import com.oblafen.ring.BuildConfig
import com.oblafen.ring.R
import com.oblafen.ring.ui.common.RingDivider
import com.oblafen.ring.ui.common.RingTopBar
import com.oblafen.ring.ui.navigation.Routes
import com.oblafen.ring.ui.theme.LocalRingColors

/**
 * 个人中心：ROOT 为头像/昵称/邮箱 + 设备与账号分组 + 退出登录；GENERAL、HELP 为子页面。
 */
@Composable
fun ProfileScreen(
    navController: NavHostController,
    viewModel: ProfileViewModel,
    page: ProfilePage = ProfilePage.ROOT,
) {
    val context = LocalContext.current
    val colors = LocalRingColors.current
    // The State object is kept as well as its value, because logoutLabel is handed uiState itself
    // rather than a snapshot.
    val uiState = viewModel.uiState.collectAsStateWithLifecycle()
    val state = uiState.value
    // Held with remember, not rememberSaveable, so an open logout dialog does not survive activity
    // recreation.
    val showLogoutConfirmation = remember { mutableStateOf(false) }
    // GetContent returns null when the picker is cancelled; only a chosen uri reaches
    // updateAvatar.
    val avatarPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) viewModel.updateAvatar(context, uri)
    }

    // Keyed on the message text. Clearing it to null right after showing means a later identical
    // message changes the key again, so it is shown again.
    LaunchedEffect(state.toastMessage) {
        state.toastMessage?.let {
            Toast.makeText(context, it, Toast.LENGTH_SHORT).show()
            viewModel.onEvent(ProfileEvent.ClearToast)
        }
    }

    // Ids that are not listed here are ignored. The strings must match the ids on the items in
    // state.groups and on the debug item built below.
    val onItemClick: (ProfileItemData) -> Unit = { item ->
        when (item.id) {
            "profile-my-device" -> navController.navigate(Routes.DeviceManage.route)
            "user_info" -> navController.navigate(Routes.UserInfo.route)
            "email_account" -> navController.navigate(Routes.AccountSecurity.route)
            "general_settings" -> navController.navigate(Routes.ProfileGeneral.route)
            "help_about" -> navController.navigate(Routes.ProfileHelp.route)
            "locale_settings" -> navController.navigate(Routes.LocaleSettings.route)
            "unit_settings" -> navController.navigate(Routes.UnitSettings.route)
            "app_version" -> viewModel.onEvent(ProfileEvent.CheckAppVersion)
            "upload_logs" -> viewModel.onEvent(ProfileEvent.UploadLogs)
            "privacy" -> navController.navigate(Routes.PrivacyPolicy.route)
            "user_agreement" -> navController.navigate(Routes.ProfileAgreement.route)
            "debug" -> navController.navigate(Routes.Debug.route)
        }
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(colors.bgMain)
            .verticalScroll(rememberScrollState())
    ) {
        // Any page other than ROOT gets a top bar. Its title is the general title for GENERAL and
        // the help title for every other page.
        if (page == ProfilePage.ROOT) {
            ProfileHeader(
                state = state,
                onAvatarClick = { avatarPicker.launch("image/*") },
                onClick = { navController.navigate(Routes.UserInfo.route) },
            )
        } else {
            RingTopBar(
                stringResource(if (page == ProfilePage.GENERAL) R.string.profile_general else R.string.profile_help_about),
                { navController.popBackStack() },
            )
        }
        // The groups for the page come from profilePageGroups. The debug group is appended last,
        // so it always sits below them.
        val groups = profilePageGroups(state.groups, page).let { groups ->
            // 开发者模式入口只在 debug 构建的“帮助与关于”页出现
            if (page == ProfilePage.HELP && BuildConfig.DEBUG) {
                groups + ProfileGroup(
                    title = R.string.profile_group_version,
                    items = listOf(
                        ProfileItemData(
                            id = "debug",
                            titleResId = R.string.profile_menu_debug,
                            iconType = ProfileIconType.DEBUG,
                            action = ProfileAction.DEBUG,
                        )
                    ),
                )
            } else {
                groups
            }
        }
        // Each group draws its title label and then its rows, in list order.
        groups.forEach { group ->
            Text(
                text = stringResource(group.title),
                color = colors.textTertiary,
                style = MaterialTheme.typography.labelMedium,
                modifier = Modifier.padding(start = 22.dp, top = 20.dp, bottom = 6.dp),
            )
            // Every row receives the connection flag and the toggle callback, but only STATUS_DOT
            // rows use them.
            group.items.forEach { item ->
                ProfileItemRow(
                    item = item,
                    isDeviceConnected = state.isDeviceConnected,
                    onClick = { onItemClick(item) },
                    onToggleDevice = { viewModel.onEvent(ProfileEvent.ToggleDeviceConnection) },
                )
            }
        }
        if (page == ProfilePage.ROOT) {
            // Disabled while isLoggingOut is true, so the dialog cannot be opened again during a
            // logout in progress.
            TextButton(
                onClick = { showLogoutConfirmation.value = true },
                enabled = !state.isLoggingOut,
                modifier = Modifier.fillMaxWidth().padding(vertical = 24.dp),
            ) {
                Text(stringResource(R.string.profile_logout_confirm), color = colors.danger)
            }
            // The tab scaffold draws its bottom bar over the content; leave room to scroll past it.
            Spacer(Modifier.height(96.dp))
        }
    }

    // The confirm button's label comes from logoutLabel(uiState), so it can follow state changes
    // while the dialog is open.
    if (showLogoutConfirmation.value) {
        // 访客退出会丢失未绑定的数据：提示先绑定邮箱，并提供“仍然退出”。
        AlertDialog(
            onDismissRequest = HideLogoutConfirmation(showLogoutConfirmation),
            title = { Text(stringResource(R.string.profile_logout_confirm)) },
            text = if (state.isGuest) {
                { Text(stringResource(R.string.profile_logout_guest_message)) }
            } else {
                // Non-guests get only the title, with no body text.
                null
            },
            confirmButton = {
                TextButton(onClick = LogoutConfirmed(viewModel, showLogoutConfirmation), content = logoutLabel(uiState))
            },
            dismissButton = {
                if (state.isGuest) {
                    // For a guest, the dismiss slot holds a bind-email button handled by
                    // ConfirmLogoutNavigate instead of a cancel button. The guest can still close
                    // the dialog through onDismissRequest.
                    TextButton(onClick = ConfirmLogoutNavigate(navController, showLogoutConfirmation)) {
                        Text(stringResource(R.string.profile_menu_bind_email))
                    }
                } else {
                    TextButton(onClick = HideLogoutConfirmation(showLogoutConfirmation)) {
                        Text(stringResource(R.string.common_cancel))
                    }
                }
            },
        )
    }
}

/**
 * Two click targets are nested here. The whole row opens the user info screen, and the 64 dp
 * avatar circle has its own click that launches the image picker.
 */
@Composable
private fun ProfileHeader(
    state: ProfileUiState,
    onAvatarClick: () -> Unit,
    onClick: () -> Unit,
) {
    val colors = LocalRingColors.current
    val context = LocalContext.current
    val avatarUrl = state.user?.avatarUrl
    // The decode is remembered per URL, so it runs again only when avatarUrl changes, not on every
    // recomposition. A null URL skips decoding and leaves avatar null.
    val avatar = remember(avatarUrl) { avatarUrl?.let { decodeAvatarImage(context, it) } }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 22.dp, vertical = 24.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(64.dp)
                .clip(CircleShape)
                .background(colors.surface2)
                .clickable(onClick = onAvatarClick),
            contentAlignment = Alignment.Center,
        ) {
            if (avatar != null) {
                Image(avatar, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
            } else {
                // Without an image, the circle shows the first character of the nickname, e.g.
                // "Mia" gives "M". A null user or nickname leaves it empty.
                Text(state.user?.nickname?.take(1).orEmpty(), color = colors.textPrimary)
            }
        }
        Spacer(Modifier.width(16.dp))
        Column {
            Text(
                text = state.user?.nickname.orEmpty(),
                color = colors.textPrimary,
                style = MaterialTheme.typography.titleMedium,
            )
            // The email line appears only when boundEmail is non-null.
            state.boundEmail?.let {
                Text(it, color = colors.textSecondary, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/**
 * Draws one menu row, with its title on the left and a trailing part chosen by trailingType,
 * followed by a divider.
 */
@Composable
private fun ProfileItemRow(
    item: ProfileItemData,
    isDeviceConnected: Boolean,
    onClick: () -> Unit,
    onToggleDevice: () -> Unit,
) {
    val colors = LocalRingColors.current
    // A literal value takes priority over valueResId. If both are null, value is null.
    val value = item.value ?: item.valueResId?.let { stringResource(it) }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 22.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Text(stringResource(item.titleResId), color = colors.textPrimary, style = MaterialTheme.typography.bodyMedium)
        // STATUS_DOT has its own click area, so tapping the dot toggles the device while tapping
        // elsewhere on the row fires onClick.
        when (item.trailingType) {
            // 设备行的状态点：点击连接或断开戒指
            ProfileTrailingType.STATUS_DOT -> Row(
                modifier = Modifier.clickable(onClick = onToggleDevice).padding(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    Modifier
                        .size(8.dp)
                        .clip(CircleShape)
                        .background(if (isDeviceConnected) colors.success else colors.textTertiary)
                )
                Spacer(Modifier.width(6.dp))
                Text(
                    stringResource(
                        if (isDeviceConnected) R.string.device_status_connected
                        else R.string.profile_device_status_not_connected
                    ),
                    color = colors.textSecondary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            ProfileTrailingType.NONE -> Unit
            // listOfNotNull drops a null value, so a value "English" shows "English  ›" and a null
            // value shows just "›".
            ProfileTrailingType.ARROW -> Text(
                listOfNotNull(value, "›").joinToString("  "),
                color = colors.textTertiary,
            )
            // VALUE and VERSION show the value alone and print nothing when it is null.
            ProfileTrailingType.VALUE, ProfileTrailingType.VERSION -> Text(value.orEmpty(), color = colors.textTertiary)
        }
    }
    // The 22 dp indent lines the divider up with the row's horizontal padding.
    RingDivider(indent = 22.dp)
}
