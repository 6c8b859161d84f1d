/*
 * Events for the user info screen: each Set event carries one new value for a single profile
 * field, and ClearToast carries no data.
 */
package com.oblafen.ring.ui.profile.userinfo

sealed class UserInfoEvent {
    data class SetNickname(val nickname: String) : UserInfoEvent()
    data class SetHeight(val height: Int) : UserInfoEvent()
    data class SetWeight(val weight: Int) : UserInfoEvent()
    data class SetSex(val sex: Int) : UserInfoEvent()
    data class SetAge(val age: Int) : UserInfoEvent()
    data class SetSkinColor(val skinColor: Int) : UserInfoEvent()
    data object ClearToast : UserInfoEvent()
}
