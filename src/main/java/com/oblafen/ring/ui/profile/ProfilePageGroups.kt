/*
 * Chooses which groups and items each profile page shows, mixing items supplied by the caller with
 * fixed entries. Incoming groups are flattened into an id lookup, and each page pulls the entries
 * it needs from that map by id. The root page always gets a device group and an account group. The
 * general and help pages rely on a private helper that keeps only ids present in the map.
 */
package com.oblafen.ring.ui.profile

import com.oblafen.ring.R

fun profilePageGroups(
    groups: List<ProfileGroup>,
    page: ProfilePage
): List<ProfileGroup> {
    // When several groups hold the same id, associateBy keeps the last item seen.
    val itemById = groups
        .flatMap { it.items }
        .associateBy { it.id }

    return when (page) {
        // The device entry prefers a supplied item with the same id, falling back to a default
        // that shows a status dot. The three account entries are always built here and ignore the
        // map.
        ProfilePage.ROOT -> listOf(
            ProfileGroup(
                title = R.string.profile_group_device,
                items = listOf(
                    itemById["profile-my-device"] ?: ProfileItemData(
                        id = "profile-my-device",
                        titleResId = R.string.profile_menu_device_info,
                        iconType = ProfileIconType.DEVICE,
                        trailingType = ProfileTrailingType.STATUS_DOT
                    )
                )
            ),
            ProfileGroup(
                title = R.string.profile_group_account,
                items = listOf(
                    ProfileItemData(
                        id = "email_account",
                        titleResId = R.string.profile_account_security,
                        iconType = ProfileIconType.USER_INFO
                    ),
                    ProfileItemData(
                        id = "general_settings",
                        titleResId = R.string.profile_general,
                        iconType = ProfileIconType.HEALTH_SETTINGS
                    ),
                    ProfileItemData(
                        id = "help_about",
                        titleResId = R.string.profile_help_about,
                        iconType = ProfileIconType.ABOUT
                    )
                )
            )
        )

        // If neither id is supplied, this page still gets one group with an empty item list.
        ProfilePage.GENERAL -> listOf(profileGroupOf(itemById, "locale_settings", "unit_settings"))

        // The privacy entry appears only when supplied, ahead of the user agreement entry, which
        // is always present. The first group may be empty.
        ProfilePage.HELP -> listOf(
            profileGroupOf(itemById, "app_version", "upload_logs"),
            ProfileGroup(
                title = R.string.profile_group_protocol,
                items = listOfNotNull(
                    itemById["privacy"],
                    ProfileItemData(
                        id = "user_agreement",
                        titleResId = R.string.profile_user_agreement,
                        iconType = ProfileIconType.PRIVACY
                    )
                )
            )
        )
    }
}

// Builds a group under the account title from the ids present in the map; missing ids are skipped.
private fun profileGroupOf(
    itemById: Map<String, ProfileItemData>,
    vararg ids: String
): ProfileGroup {
    return ProfileGroup(
        title = R.string.profile_group_account,
        items = ids.mapNotNull(itemById::get)
    )
}
