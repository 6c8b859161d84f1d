/*
 * Singleton events sent from the profile screen: the NavigateTo objects ask for a destination, and
 * the rest ask for one-shot actions such as toggling the device connection, checking the app
 * version, uploading logs, logging out or clearing a toast.
 */
package com.oblafen.ring.ui.profile

/**
 * 个人中心页面交互事件（用于触发导航或一次性动作）。
 */
sealed class ProfileEvent {
    data object NavigateToAbout : ProfileEvent()
    data object NavigateToBloodSugarCalibration : ProfileEvent()
    data object NavigateToUserInfo : ProfileEvent()
    data object NavigateToPhoneBinding : ProfileEvent()

    /** 开发者模式入口 */
    data object NavigateToDebug : ProfileEvent()

    data object NavigateToHealthSettings : ProfileEvent()
    data object NavigateToPrivacy : ProfileEvent()
    data object ToggleDeviceConnection : ProfileEvent()
    data object CheckAppVersion : ProfileEvent()
    data object UploadLogs : ProfileEvent()
    data object Logout : ProfileEvent()
    data object ClearToast : ProfileEvent()
}
