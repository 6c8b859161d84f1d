/*
 * Downloads an app update package through the system DownloadManager, reports progress through a
 * StateFlow, checks the downloaded file and hands it to the package installer. A call to start
 * enqueues the download, starts a polling coroutine that publishes Downloading states, and
 * registers a one-shot receiver for the completion broadcast. On completion,
 * handleDownloadCompleted checks the download status, file size and SHA-256, stores the file in
 * pendingApkFile and calls installApk. installApk can stop at the unknown-sources settings screen
 * with PermissionRequired. A later start call then retries the install with the cached file
 * instead of downloading again.
 */
package com.oblafen.ring.ui.profile

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import android.widget.Toast

import androidx.core.content.FileProvider

import com.oblafen.ring.R
import com.oblafen.ring.core.logging.AppLogger
import com.oblafen.ring.data.appupdate.AppUpdateInfo

import java.io.File
import java.security.MessageDigest
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object AppUpdateInstaller {
    private const val TAG = "AppUpdateInstaller"
    /**
     * SupervisorJob keeps one failed polling coroutine from cancelling the scope, and the IO
     * dispatcher runs the blocking DownloadManager cursor queries off the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Starts Idle and is written only inside this object; callers observe it through the read-only
     * downloadState.
     */
    private val _downloadState = MutableStateFlow<AppUpdateDownloadState>(AppUpdateDownloadState.Idle)
    val downloadState: StateFlow<AppUpdateDownloadState> = _downloadState.asStateFlow()

    /**
     * Assigned only after a download passes every check in handleDownloadCompleted; start reads it
     * to skip downloading again.
     */
    private var pendingApkFile: File? = null
    /**
     * The current polling coroutine, cancelled when new polling starts or when the completion
     * broadcast for its download arrives.
     */
    private var progressJob: Job? = null

    fun start(context: Context, info: AppUpdateInfo) {
        val cachedApkFile = pendingApkFile
        // The cached file is reused only if the last attempt stopped at the permission prompt or
        // was ready to install, for example when the user comes back from granting the
        // unknown-sources permission and taps update again.
        if (cachedApkFile != null && cachedApkFile.exists() &&
            (_downloadState.value is AppUpdateDownloadState.PermissionRequired || _downloadState.value is AppUpdateDownloadState.ReadyToInstall)
        ) {
            installApk(context.applicationContext, cachedApkFile)
            return
        }

        // A second tap during a download shows a message instead of enqueuing a duplicate request.
        if (_downloadState.value is AppUpdateDownloadState.Downloading) {
            Toast.makeText(context, context.getString(R.string.profile_update_package_downloading), Toast.LENGTH_SHORT).show()
            return
        }

        // A null result means the raw URL was null or blank after trimming, so nothing is enqueued
        // and the state is left unchanged.
        val downloadUrl = resolveDownloadUrl(info.downloadUrl)
        if (downloadUrl == null) {
            AppLogger.w(TAG, "app update download url empty: raw=${info.downloadUrl}")
            Toast.makeText(context, context.getString(R.string.profile_update_download_url_empty), Toast.LENGTH_SHORT).show()
            return
        }

        val appContext = context.applicationContext
        val fileName = buildApkFileName(info, downloadUrl)
        // Uses the same directory and file name as the download destination set below, so apkFile
        // points at the file DownloadManager writes. A leftover file from an earlier attempt is
        // removed so it cannot pass the checks as the new download.
        val apkFile = File(appContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), fileName)
        if (apkFile.exists()) {
            apkFile.delete()
        }

        val downloadManager = appContext.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val request = DownloadManager.Request(Uri.parse(downloadUrl))
            .setTitle(info.title?.takeIf { it.isNotBlank() } ?: context.getString(R.string.profile_update_download_title))
            .setDescription(buildDownloadDescription(context, info))
            .setMimeType("application/vnd.android.package-archive")
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setAllowedOverMetered(true)
            .setAllowedOverRoaming(true)
            .setDestinationInExternalFilesDir(
                appContext,
                Environment.DIRECTORY_DOWNLOADS,
                fileName
            )
        // The returned id ties together the polling queries and the completion broadcast for this
        // one request.
        val downloadId = downloadManager.enqueue(request)
        // Set before polling starts, because publishProgress only replaces a state that is already
        // Downloading.
        _downloadState.value = AppUpdateDownloadState.Downloading(0f, "0%")
        Toast.makeText(context, context.getString(R.string.profile_update_download_started), Toast.LENGTH_SHORT).show()
        startProgressPolling(appContext, downloadManager, downloadId)

        // The receiver captures downloadId, so completion broadcasts for other downloads return
        // early without unregistering it.
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val completedId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)
                if (completedId != downloadId) return
                // Unregistering twice throws IllegalArgumentException, so runCatching keeps a
                // repeated broadcast from crashing here.
                runCatching { appContext.unregisterReceiver(this) }
                // Stops polling before the final state is written, so the loop does not keep
                // querying a finished download.
                progressJob?.cancel()
                handleDownloadCompleted(
                    context = appContext,
                    downloadManager = downloadManager,
                    downloadId = downloadId,
                    apkFile = apkFile,
                    info = info
                )
            }
        }
        val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // DOWNLOAD_COMPLETE comes from the Downloads provider, another app: a non-exported receiver never hears it.
            appContext.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
        } else {
            @Suppress("DEPRECATION")
            appContext.registerReceiver(receiver, filter)
        }
    }

    /**
     * Polls the download record every 500 ms until it succeeds or fails, or until the job is
     * cancelled. If the record is missing, the lambda returns false and polling continues.
     */
    private fun startProgressPolling(context: Context, downloadManager: DownloadManager, downloadId: Long) {
        progressJob?.cancel()
        progressJob = scope.launch {
            while (isActive) {
                // use closes the cursor on every path, including the early return when no row
                // exists.
                val shouldStop = downloadManager.query(DownloadManager.Query().setFilterById(downloadId)).use { cursor ->
                    if (!cursor.moveToFirst()) return@use false
                    val status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
                    val downloaded = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                    val total = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                    if (total > 0L) {
                        // For example, 3,145,728 bytes of 12,582,912 gives 0.25 and the label
                        // "25%"; coerceIn keeps odd byte counts inside 0 to 1.
                        val progress = (downloaded.toFloat() / total.toFloat()).coerceIn(0f, 1f)
                        publishProgress(AppUpdateDownloadState.Downloading(
                            progress,
                            "${(progress * 100).toInt()}%"
                        ))
                    } else {
                        // DownloadManager reports a non-positive total while the size is unknown,
                        // so progress is null and a plain text label is shown instead of a
                        // percentage.
                        publishProgress(AppUpdateDownloadState.Downloading(
                            null,
                            context.getString(R.string.profile_update_downloading_plain)
                        ))
                    }
                    // Stop polling once the download has finished, successfully or not
                    status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED
                }
                if (shouldStop) break
                delay(500)
            }
        }
    }

    /**
     * compareAndSet writes only if the state is still the Downloading value that was read. A
     * Failed or ReadyToInstall state written by the completion path in between is not overwritten
     * by a late poll.
     */
    private fun publishProgress(state: AppUpdateDownloadState.Downloading) {
        val current = _downloadState.value
        if (current is AppUpdateDownloadState.Downloading) {
            _downloadState.compareAndSet(current, state)
        }
    }

    private fun handleDownloadCompleted(
        context: Context,
        downloadManager: DownloadManager,
        downloadId: Long,
        apkFile: File,
        info: AppUpdateInfo
    ) {
        // The broadcast only says the download ended, so the record is read again to tell success
        // from failure.
        downloadManager.query(DownloadManager.Query().setFilterById(downloadId)).use { cursor ->
            if (!cursor.moveToFirst()) {
                AppLogger.w(TAG, "app update download complete but record missing: id=$downloadId")
                val message = context.getString(R.string.profile_update_download_failed_retry)
                _downloadState.value = AppUpdateDownloadState.Failed(message)
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                return
            }
            val status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
            // Every status except STATUS_SUCCESSFUL counts as failure; the COLUMN_REASON code is
            // logged to help diagnose it.
            if (status != DownloadManager.STATUS_SUCCESSFUL) {
                val reason = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON))
                AppLogger.w(TAG, "app update download failed: id=$downloadId, status=$status, reason=$reason")
                val message = context.getString(R.string.profile_update_download_failed_retry)
                _downloadState.value = AppUpdateDownloadState.Failed(message)
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                return
            }
        }

        // A zero-length file is treated the same as a missing one.
        if (!apkFile.exists() || apkFile.length() <= 0L) {
            AppLogger.w(TAG, "app update apk missing after download: file=${apkFile.absolutePath}")
            val message = context.getString(R.string.profile_update_apk_missing_retry)
            _downloadState.value = AppUpdateDownloadState.Failed(message)
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
            return
        }
        // On a hash mismatch the file is deleted and pendingApkFile is left untouched, so this
        // file is never offered for install.
        if (!verifySha256(apkFile, info.sha256)) {
            AppLogger.w(TAG, "app update sha256 mismatch: file=${apkFile.absolutePath}, expected=${info.sha256}")
            apkFile.delete()
            val message = context.getString(R.string.profile_update_apk_verify_failed_retry)
            _downloadState.value = AppUpdateDownloadState.Failed(message)
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
            return
        }
        // Cached before installApk runs, so if installApk stops for the permission prompt, the
        // next start call can install this file directly.
        pendingApkFile = apkFile
        _downloadState.value = AppUpdateDownloadState.ReadyToInstall
        installApk(context, apkFile)
    }

    /**
     * Runs on first completion and again from start with the cached file: permission check,
     * archive validation, then the system installer intent.
     */
    private fun installApk(context: Context, apkFile: File) {
        if (!context.packageManager.canRequestPackageInstalls()) {
            AppLogger.w(TAG, "app update install blocked: request install unknown apps permission")
            // PermissionRequired is one of the two states that lets start reuse pendingApkFile
            // after the user returns from settings.
            _downloadState.value = AppUpdateDownloadState.PermissionRequired
            Toast.makeText(context, context.getString(R.string.profile_update_permission_required), Toast.LENGTH_LONG).show()
            val intent = Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${context.packageName}")
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            return
        }

        // A non-null result is a user-facing message that becomes the Failed state; null means the
        // archive passed every check.
        val validationError = validateApkBeforeInstall(context, apkFile)
        if (validationError != null) {
            _downloadState.value = AppUpdateDownloadState.Failed(validationError)
            Toast.makeText(context, validationError, Toast.LENGTH_LONG).show()
            return
        }

        // The authority is the package name plus ".fileprovider". getUriForFile needs a
        // FileProvider declared with that authority whose paths cover this directory, otherwise it
        // throws IllegalArgumentException.
        val apkUri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            apkFile
        )
        val intent = Intent("android.intent.action.INSTALL_PACKAGE").apply {
            setDataAndType(apkUri, "application/vnd.android.package-archive")
            putExtra("android.intent.extra.NOT_UNKNOWN_SOURCE", true)
            putExtra("android.intent.extra.INSTALLER_PACKAGE_NAME", context.packageName)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // The grant flag together with clipData carries read access to the content URI over to
            // the installer activity.
            clipData = ClipData.newUri(context.contentResolver, "app update apk", apkUri)
        }

        // A failure to start the installer activity becomes a Failed state with a message instead
        // of an exception.
        runCatching { context.startActivity(intent) }
            .onFailure { error ->
                AppLogger.e(TAG, "app update install intent failed", error)
                val message = context.getString(R.string.profile_update_apk_open_failed)
                _downloadState.value = AppUpdateDownloadState.Failed(message)
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
            }
    }

    // Relative download paths are resolved against the API host
    private fun resolveDownloadUrl(raw: String?): String? {
        // Whitespace is trimmed and a blank value returns null; an absolute http or https URL, in
        // any letter case, is returned unchanged.
        val value = raw?.trim().orEmpty().takeIf { it.isNotEmpty() } ?: return null
        if (value.startsWith("http://", ignoreCase = true) || value.startsWith("https://", ignoreCase = true)) {
            return value
        }
        val base = Uri.parse(com.oblafen.ring.BuildConfig.API_BASE_URL)
        // The base URL's own path is replaced, not extended: with a base path of /v1, the value
        // "files/a.apk" resolves to /files/a.apk on the same host.
        val safePath = if (value.startsWith("/")) value else "/$value"
        return base.buildUpon()
            .encodedPath(safePath)
            .encodedQuery(null)
            .fragment(null)
            .build()
            .toString()
    }

    /**
     * A path ending in ".apk" keeps its last segment, for example ring-2.1.apk. Otherwise the
     * version name is used with unsafe characters replaced: "2.1 beta" gives ring_2.1_beta.apk,
     * and a null version gives ring_latest.apk.
     */
    private fun buildApkFileName(info: AppUpdateInfo, downloadUrl: String): String {
        val uriName = Uri.parse(downloadUrl).lastPathSegment
            ?.takeIf { it.endsWith(".apk", ignoreCase = true) }
        if (!uriName.isNullOrBlank()) return uriName

        val version = info.latestVersionName
            ?.replace(Regex("[^a-zA-Z0-9._-]+"), "_")
            ?: "latest"
        return "ring_$version.apk"
    }

    private fun buildDownloadDescription(context: Context, info: AppUpdateInfo): String {
        val versionName = info.latestVersionName?.takeIf { it.isNotBlank() } ?: "--"
        // For example, 5,242,880 bytes shows "5.0 MB" and 2,048 bytes shows "2 KB". Anything under
        // 1,024 bytes rounds down to 0 and is raised to "1 KB"; a null or non-positive size leaves
        // the size out entirely.
        val sizeText = info.fileSizeBytes
            ?.takeIf { it > 0L }
            ?.let { bytes ->
                val mb = bytes.toDouble() / (1024.0 * 1024.0)
                if (mb >= 1.0) {
                    // Locale.US keeps the decimal separator a dot whatever the device locale is.
                    String.format(Locale.US, "%.1f MB", mb)
                } else {
                    "${(bytes / 1024L).coerceAtLeast(1L)} KB"
                }
            }
        return if (sizeText != null) {
            context.getString(R.string.profile_update_version_with_size_format, versionName, sizeText)
        } else {
            context.getString(R.string.profile_update_version_format, versionName)
        }
    }

    // A missing or empty expected hash skips the check
    private fun verifySha256(file: File, expectedRaw: String?): Boolean {
        // The expected value is lowercased so an uppercase hex hash still matches the lowercase
        // digest built below.
        val expected = expectedRaw?.trim()?.lowercase(Locale.ROOT)?.takeIf { it.isNotEmpty() } ?: return true
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val read = input.read(buffer)
                // read returns -1 at end of stream; the buffer is never empty, so 0 does not come
                // back here.
                if (read <= 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Each byte becomes two lowercase hex digits, with negative bytes formatted as their
        // unsigned value, giving a 64-character string.
        val actual = digest.digest().joinToString(separator = "") { byte ->
            "%02x".format(byte)
        }
        return actual == expected
    }

    /**
     * The checks run in order: the archive parses, its package name equals this app's, its version
     * code is higher than the installed one, and its signer matches. The first failure returns its
     * message.
     */
    private fun validateApkBeforeInstall(context: Context, apkFile: File): String? {
        val packageManager = context.packageManager
        val archiveInfo = getArchivePackageInfo(packageManager, apkFile) ?: run {
            AppLogger.w(TAG, "app update apk parse failed")
            return context.getString(R.string.profile_update_apk_parse_failed)
        }
        // If the installed package cannot be looked up, installedInfo is null and both the version
        // check and the signature check are skipped.
        val installedInfo = runCatching { getInstalledPackageInfo(packageManager, context.packageName) }.getOrNull()

        val archivePackage = archiveInfo.packageName.orEmpty()
        val archiveVersionCode = archiveInfo.longVersionCodeCompat()
        val installedVersionCode = installedInfo?.longVersionCodeCompat()
        val archiveSignature = archiveInfo.firstSignatureSha256()
        val installedSignature = installedInfo?.firstSignatureSha256()

        if (archivePackage != context.packageName) {
            AppLogger.w(TAG, "app update validation failed: package mismatch, archive=$archivePackage, current=${context.packageName}")
            return context.getString(R.string.profile_update_apk_package_mismatch)
        }
        // For example, archive 42 against installed 42 is rejected; only a strictly higher version
        // code passes.
        if (installedVersionCode != null && archiveVersionCode <= installedVersionCode) {
            AppLogger.w(TAG, "app update validation failed: version not newer, archive=$archiveVersionCode, installed=$installedVersionCode")
            return context.getString(R.string.profile_update_apk_version_not_newer)
        }
        // Signatures are compared only when both digests are known; a missing digest on either
        // side skips this check.
        if (!archiveSignature.isNullOrBlank() && !installedSignature.isNullOrBlank() && archiveSignature != installedSignature) {
            AppLogger.w(TAG, "app update validation failed: signature mismatch, archive=$archiveSignature, installed=$installedSignature")
            return context.getString(R.string.profile_update_apk_signature_mismatch)
        }
        return null
    }

    /**
     * API 28 and later read signing data through GET_SIGNING_CERTIFICATES; older releases use the
     * deprecated GET_SIGNATURES flag.
     */
    @Suppress("DEPRECATION")
    private fun getArchivePackageInfo(packageManager: PackageManager, apkFile: File): PackageInfo? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageManager.getPackageArchiveInfo(apkFile.absolutePath, PackageManager.GET_SIGNING_CERTIFICATES)
        } else {
            packageManager.getPackageArchiveInfo(apkFile.absolutePath, PackageManager.GET_SIGNATURES)
        }
    }

    @Suppress("DEPRECATION")
    private fun getInstalledPackageInfo(packageManager: PackageManager, packageName: String): PackageInfo {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES)
        } else {
            packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
        }
    }

    /**
     * Uses the 64-bit version code where available; older releases widen the int versionCode.
     */
    private fun PackageInfo.longVersionCodeCompat(): Long {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            longVersionCode
        } else {
            @Suppress("DEPRECATION")
            versionCode.toLong()
        }
    }

    /**
     * Takes the first certificate of the chosen array and returns its SHA-256 as hex. With several
     * signers it reads apkContentsSigners, otherwise signingCertificateHistory. Archive and
     * installed package go through the same rule, so the comparison always uses the same position
     * in each.
     */
    @Suppress("DEPRECATION")
    private fun PackageInfo.firstSignatureSha256(): String? {
        val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val signingInfo = signingInfo
            when {
                signingInfo == null -> emptyArray<Signature>()
                signingInfo.hasMultipleSigners() -> signingInfo.apkContentsSigners
                else -> signingInfo.signingCertificateHistory
            }
        } else {
            signatures
        }
        // A missing or empty signature array yields null, which makes validateApkBeforeInstall
        // skip the signature check.
        val signature = signatures?.firstOrNull() ?: return null
        val digest = MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())
        return digest.joinToString(separator = "") { byte -> "%02x".format(byte) }
    }
}
