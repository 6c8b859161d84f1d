/*
 * Lists three device actions that each need confirmation. Each constant bundles the string
 * resource ids for a confirm dialog's title, message and confirm button. A derived flag marks
 * which actions count as dangerous.
 */
package com.oblafen.ring.ui.device

import androidx.annotation.StringRes
import com.oblafen.ring.R

internal enum class DeviceConfirmAction(
    @param:StringRes
    val titleRes: Int,
    @param:StringRes
    val messageRes: Int,
    @param:StringRes
    val confirmTextRes: Int
) {
    Restart(
        titleRes = R.string.device_restart_confirm_title,
        messageRes = R.string.device_restart_confirm_message,
        confirmTextRes = R.string.device_restart_confirm
    ),
    Unbind(
        titleRes = R.string.device_unbind_confirm_title,
        messageRes = R.string.device_unbind_confirm_message,
        confirmTextRes = R.string.device_unbind_confirm
    ),
    Reset(
        titleRes = R.string.device_factory_reset_confirm_title,
        messageRes = R.string.device_factory_reset_confirm_message,
        confirmTextRes = R.string.device_factory_reset_confirm
    );

    /**
     * True only for Unbind and Reset; a new constant reads as non-danger unless it is added here.
     */
    val isDanger: Boolean
        get() = this == Unbind || this == Reset
}
