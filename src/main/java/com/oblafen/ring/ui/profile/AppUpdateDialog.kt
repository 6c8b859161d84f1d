/*
 * Builds the update prompt from an AppUpdateInfo and the current AppUpdateDownloadState. The title
 * falls back to a string resource when blank, and the body shows the version line, any release
 * notes and a status row chosen by the download state. Confirm always goes through
 * AppUpdateOnUpdate. Both dismiss paths go through AppUpdateOnDismiss only when forceUpdate is
 * false.
 */
package com.oblafen.ring.ui.profile

import android.text.format.Formatter
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.oblafen.ring.R
import com.oblafen.ring.data.appupdate.AppUpdateInfo

/**
 * 应用更新弹窗：版本、大小、更新说明和下载进度；强制更新时不可关闭。
 */
@Composable
fun AppUpdateDialog(
    info: AppUpdateInfo,
    downloadState: AppUpdateDownloadState,
    onDismiss: () -> Unit,
    onUpdate: () -> Unit,
) {
    val context = LocalContext.current
    // A null latestVersionName becomes an empty string, so the version line still renders, just
    // without a version.
    val version = info.latestVersionName.orEmpty()
    AlertDialog(
        onDismissRequest = if (info.forceUpdate) ({}) else AppUpdateOnDismiss(onDismiss),
        title = { Text(info.title?.takeIf { it.isNotBlank() } ?: stringResource(R.string.profile_update_download_title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The size variant is used only when fileSizeBytes is non-null.
                // Formatter.formatShortFileSize turns the byte count into a short,
                // locale-formatted size string.
                Text(
                    info.fileSizeBytes?.let {
                        stringResource(R.string.profile_update_version_with_size_format, version, Formatter.formatShortFileSize(context, it))
                    } ?: stringResource(R.string.profile_update_version_format, version)
                )
                // Null or blank release notes add no text at all, rather than an empty line.
                info.releaseNotes?.takeIf { it.isNotBlank() }?.let { Text(it) }
                when (downloadState) {
                    is AppUpdateDownloadState.Downloading -> {
                        // The local val lets the null check smart-cast, so the lambda below reads
                        // a non-null value. A known progress draws a determinate bar, and null
                        // draws an indeterminate one.
                        val progress = downloadState.progress
                        if (progress != null) {
                            LinearProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxWidth())
                        } else {
                            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                        }
                        // percentText is shown whether or not the progress is known.
                        Text(downloadState.percentText)
                    }
                    AppUpdateDownloadState.PermissionRequired -> Text(stringResource(R.string.profile_update_permission_required))
                    is AppUpdateDownloadState.Failed -> Text(downloadState.message)
                    // Idle and ReadyToInstall add no status row.
                    AppUpdateDownloadState.Idle, AppUpdateDownloadState.ReadyToInstall -> Unit
                }
            }
        },
        confirmButton = {
            TextButton(onClick = AppUpdateOnUpdate(onUpdate)) { Text(stringResource(R.string.common_confirm)) }
        },
        dismissButton = if (info.forceUpdate) {
            // A null dismissButton removes the cancel button entirely for forced updates.
            null
        } else {
            { TextButton(onClick = AppUpdateOnDismiss(onDismiss)) { Text(stringResource(R.string.common_cancel)) } }
        },
    )
}
