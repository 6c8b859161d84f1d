/*
 * Collects the app's log files and any separate SDK log files, packs a size-capped selection into
 * a zip in the cache directory, and uploads it Base64-encoded through the profile API. uploadLogs
 * drives the flow. createLogPackage gathers the files and has selectUploadLogFiles choose which
 * fit under the raw-byte cap. It then runs writeLogPackage twice: first for a preflight zip whose
 * measured sizes go into the final zip's metadata.txt. Every package shares one cache subfolder
 * and name prefix, so each run first deletes leftovers from earlier runs.
 */
package com.oblafen.ring.data.cloud

import android.content.Context
import android.os.Build
import android.util.Base64
import com.oblafen.ring.core.common.DispatcherProvider
import com.oblafen.ring.core.logging.AppLogger
import com.oblafen.ring.data.remote.api.SyncServerProfileApi
import com.oblafen.ring.data.remote.dto.UploadLogsReq
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.withContext

/**
 * Keeps no state between calls except the zip files it leaves under cacheDir/log_upload; the file
 * lists and selection are rebuilt on each upload.
 */
class CloudLogRepository(
    private val context: Context,
    private val profileApi: SyncServerProfileApi,
    private val dispatcherProvider: DispatcherProvider,
) {
    /**
     * Runs on the IO dispatcher because it reads, zips and encodes files. Any Exception from
     * packaging or from the API call is caught and returned as Result.failure. On success the
     * Result holds the server's logId.
     */
    suspend fun uploadLogs(): Result<String> = withContext(dispatcherProvider.io) {
        try {
            AppLogger.i(TAG, "uploadLogs: collect logs start")
            val packageFile = createLogPackage()
            // The whole zip is read into memory and encoded as one string; with NO_WRAP there are
            // no line breaks, so a 10-byte zip becomes 16 characters.
            val logBase64 = Base64.encodeToString(packageFile.readBytes(), Base64.NO_WRAP)
            AppLogger.i(
                TAG,
                "uploadLogs: package ready, zipBytes=${packageFile.length()}, base64Chars=${logBase64.length}, estimatedJsonBytes=${estimateUploadJsonBytes(packageFile.name, logBase64.length.toLong())}",
            )
            val response = profileApi.uploadLogs(
                req = UploadLogsReq(
                    fileName = packageFile.name,
                    mimeType = "application/zip",
                    contentBase64 = logBase64,
                    appVersion = "1.1.8",
                    deviceModel = "${Build.MANUFACTURER} ${Build.MODEL}",
                    osVersion = "Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})",
                    clientCreatedAt = System.currentTimeMillis(),
                ),
            )
            // Any code other than "0" counts as failure; the package then stays in the cache until
            // the next run's cleanup removes it.
            if (response.code != "0") {
                AppLogger.w(TAG, "uploadLogs: failed, code=${response.code}, msg=${response.message}")
                return@withContext Result.failure(CloudProfileException("上传日志失败: ${response.message}"))
            }
            // A success code with no data or no logId is still reported as a failure.
            val logId = response.data?.logId
                ?: return@withContext Result.failure(CloudProfileException("上传日志响应为空"))
            AppLogger.i(TAG, "uploadLogs: success, logId=$logId, path=${response.data?.storagePath}")
            // The package is deleted only after a confirmed upload; runCatching keeps a delete
            // error from turning that success into a failure.
            runCatching { packageFile.delete() }
            // Runs only on the success path, after the package is gone.
            AppLogger.cleanupNonCurrentDayLogs()
            Result.success(logId)
        } catch (throwable: Exception) {
            AppLogger.e(TAG, "uploadLogs: exception", throwable)
            Result.failure(throwable)
        }
    }

    private fun createLogPackage(): File {
        // Paths that no longer exist or are not regular files are dropped here.
        val appLogs = AppLogger.getAllLogFilePaths()
            .map(::File)
            .filter { it.exists() && it.isFile }
        val sdkLogs = findSdkLogFiles()
        AppLogger.i(TAG, "uploadLogs: collected appLogs=${appLogs.size}, sdkLogs=${sdkLogs.size}")
        // The selection is computed once and reused for both zips, so the preflight and final
        // packages contain the same files.
        val selection = selectUploadLogFiles(appLogs, sdkLogs)
        val outputDir = File(context.cacheDir, LOG_UPLOAD_CACHE_DIR).apply {
            mkdirs()
        }
        // Clears earlier packages first, including preflight zips and packages from failed
        // uploads, since they all share the prefix.
        cleanupOldLogPackages(outputDir)
        // The preflight zip only measures size: its metadata shows "unavailable" for the metrics
        // and it logs no per-file include lines.
        val preflightFile = File(outputDir, "${LOG_UPLOAD_FILE_PREFIX}preflight_${System.currentTimeMillis()}.zip")
        writeLogPackage(
            outputFile = preflightFile,
            appLogs = appLogs,
            sdkLogs = sdkLogs,
            selection = selection,
            uploadMetrics = null,
            logIncludedFiles = false,
        )
        // Sizes come from the preflight zip. The final zip differs slightly because its metadata
        // now carries these numbers, which is why the metadata points to the app log for final
        // sizes.
        val metrics = UploadPackageMetrics(
            zipBytes = preflightFile.length(),
            base64Chars = base64NoWrapLength(preflightFile.length()),
            estimatedJsonBytes = estimateUploadJsonBytes(preflightFile.name, base64NoWrapLength(preflightFile.length())),
        )
        runCatching { preflightFile.delete() }

        val outputFile = File(outputDir, "${LOG_UPLOAD_FILE_PREFIX}${System.currentTimeMillis()}.zip")
        writeLogPackage(
            outputFile = outputFile,
            appLogs = appLogs,
            sdkLogs = sdkLogs,
            selection = selection,
            uploadMetrics = metrics,
            logIncludedFiles = true,
        )
        return outputFile
    }

    private fun writeLogPackage(
        outputFile: File,
        appLogs: List<File>,
        sdkLogs: List<File>,
        selection: LogSelection,
        uploadMetrics: UploadPackageMetrics?,
        logIncludedFiles: Boolean,
    ) {
        // use closes the stream, writing the zip's central directory, even if copying a file
        // throws; a half-written file is left for the next cleanup.
        ZipOutputStream(BufferedOutputStream(FileOutputStream(outputFile))).use { zip ->
            zip.putNextEntry(ZipEntry("metadata.txt"))
            zip.write(buildMetadata(appLogs, sdkLogs, selection, uploadMetrics).toByteArray(Charsets.UTF_8))
            zip.closeEntry()

            selection.selected.forEachIndexed { index, item ->
                if (logIncludedFiles) {
                    AppLogger.i(
                        TAG,
                        "uploadLogs: include ${item.group} log, path=${item.file.absolutePath}, bytes=${item.file.length()}",
                    )
                }
                // For index 3, group "app" and file "a.log" the entry is "app/03_a.log". The index
                // prefix keeps entry names unique when files from different folders share a name,
                // since ZipOutputStream rejects duplicate entries. Padding is only to two digits,
                // so index 100 gives "100_".
                zip.putNextEntry(ZipEntry("${item.group}/${index.toString().padStart(2, '0')}_${item.file.name}"))
                item.file.inputStream().use { input ->
                    input.copyTo(zip)
                }
                zip.closeEntry()
            }
        }
    }

    private fun selectUploadLogFiles(
        appLogs: List<File>,
        sdkLogs: List<File>,
    ): LogSelection {
        // distinctBy keeps the first occurrence, and app items come first, so a path found in both
        // lists stays in "app". The sort puts app before sdk, newest first within each group.
        val candidates = (
            appLogs.map { LogFileItem(group = "app", file = it) } +
                sdkLogs.map { LogFileItem(group = "sdk", file = it) }
            )
            .distinctBy { it.file.absolutePath }
            .sortedWith(
                compareByDescending<LogFileItem> { it.group == "app" }
                    .thenByDescending { it.file.lastModified() },
            )

        val selected = mutableListOf<LogFileItem>()
        val skipped = mutableListOf<SkippedLogFileItem>()
        var selectedBytes = 0L

        candidates.forEach { item ->
            val fileBytes = item.file.length()
            // Greedy and not sorted by size: a file that does not fit is skipped, but later
            // smaller files can still be taken. With the 18 MiB cap, after 15 MiB a 5 MiB file is
            // skipped and a following 2 MiB file is taken, giving 17 MiB. A single file larger
            // than the cap is always skipped.
            if (selectedBytes + fileBytes > MAX_RAW_LOG_BYTES) {
                skipped += SkippedLogFileItem(item = item, reason = "max_raw_bytes_exceeded")
                AppLogger.w(
                    TAG,
                    "uploadLogs: skip ${item.group} log, reason=max_raw_bytes_exceeded, path=${item.file.absolutePath}, bytes=$fileBytes, selectedBytes=$selectedBytes, maxBytes=$MAX_RAW_LOG_BYTES",
                )
            } else {
                selectedBytes += fileBytes
                selected += item
            }
        }

        return LogSelection(
            candidates = candidates,
            selected = selected,
            skipped = skipped,
        ).also { result ->
            AppLogger.i(
                TAG,
                "uploadLogs: selected logs=${result.selected.size}, skipped=${result.skipped.size}, " +
                    "selectedRawBytes=${result.selectedRawBytes}, skippedRawBytes=${result.skippedRawBytes}, " +
                    "candidateRawBytes=${result.candidateRawBytes}, maxRawBytes=$MAX_RAW_LOG_BYTES",
            )
        }
    }

    private fun cleanupOldLogPackages(outputDir: File) {
        // listFiles returns null when the folder cannot be listed, and then nothing is deleted;
        // only files matching the prefix and ".zip" are touched.
        outputDir.listFiles()
            ?.filter { it.isFile && it.name.startsWith(LOG_UPLOAD_FILE_PREFIX) && it.name.endsWith(".zip") }
            ?.forEach { file ->
                val result = runCatching { file.delete() }
                // runCatching lets one failed deletion be logged without stopping cleanup of the
                // remaining files.
                if (result.isSuccess) {
                    AppLogger.i(TAG, "uploadLogs: delete old package, path=${file.absolutePath}")
                }
                if (result.exceptionOrNull() != null) {
                    AppLogger.w(
                        TAG,
                        "uploadLogs: delete old package failed, path=${file.absolutePath}, error=${result.exceptionOrNull()?.message}",
                    )
                }
            }
    }

    private fun findSdkLogFiles(): List<File> {
        // SDK 输出也经由 AppLogger 写入；这里仅补充 App 内部目录中可能存在的独立 SDK 日志文件，不扫描 external 目录。
        val candidates = listOf(
            File(context.filesDir, "YCLog"),
            File(context.filesDir, "sdk_logs"),
            File(context.filesDir, "yclog"),
            File(context.filesDir, "ycbtsdk"),
            File(context.filesDir, "YCBTLog"),
            File(context.filesDir, "yc_sdk_logs"),
        )
        // Each existing folder is walked recursively and empty files are dropped. The newest
        // MAX_SDK_LOG_FILES are then kept across all folders combined, before any byte cap
        // applies.
        return candidates
            .filter { it.exists() && it.isDirectory }
            .flatMap { dir -> dir.walkTopDown().filter { file -> file.isFile }.toList() }
            .filter { it.length() > 0L }
            .sortedByDescending { it.lastModified() }
            .take(MAX_SDK_LOG_FILES)
    }

    private fun buildMetadata(
        appLogs: List<File>,
        sdkLogs: List<File>,
        selection: LogSelection,
        uploadMetrics: UploadPackageMetrics?,
    ): String {
        // Writes key=value summary lines, then three sections listing selected, skipped and all
        // candidate files, each showing "empty" when it has no entries.
        return buildString {
            appendLine("createdAt=${System.currentTimeMillis()}")
            appendLine("appVersion=1.1.8")
            appendLine("deviceModel=${Build.MANUFACTURER} ${Build.MODEL}")
            appendLine("osVersion=Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})")
            appendLine("logFileMode=${AppLogger.logFileMode.name}")
            appendLine("appLogCount=${appLogs.size}")
            appendLine("sdkLogCount=${sdkLogs.size}")
            appendLine("candidateLogCount=${selection.candidates.size}")
            appendLine("candidateRawBytes=${selection.candidateRawBytes}")
            appendLine("selectedLogCount=${selection.selected.size}")
            appendLine("selectedRawBytes=${selection.selectedRawBytes}")
            appendLine("skippedLogCount=${selection.skipped.size}")
            appendLine("skippedRawBytes=${selection.skippedRawBytes}")
            appendLine("maxRawBytes=$MAX_RAW_LOG_BYTES")
            // Null metrics, as in the preflight package, are written as "unavailable".
            appendLine("preflightZipBytes=${uploadMetrics?.zipBytes ?: "unavailable"}")
            appendLine("preflightBase64Chars=${uploadMetrics?.base64Chars ?: "unavailable"}")
            appendLine("preflightEstimatedJsonBytes=${uploadMetrics?.estimatedJsonBytes ?: "unavailable"}")
            appendLine("base64Expansion=ceil(zipBytes/3)*4 with Base64.NO_WRAP")
            appendLine("finalZipBytes=see uploadLogs package ready app log")
            appendLine("finalBase64Chars=see uploadLogs package ready app log")
            appendLine("note=SDK callbacks and raw BLE data are also written through AppLogger. Separate SDK files are included from app internal filesDir only.")
            appendLine()
            appendLine("[selected_files]")
            if (selection.selected.isEmpty()) {
                appendLine("empty")
            } else {
                selection.selected.forEachIndexed { index, item ->
                    appendLine(item.toMetadataLine(index = index, selected = true, reason = "selected"))
                }
            }
            appendLine()
            appendLine("[skipped_files]")
            if (selection.skipped.isEmpty()) {
                appendLine("empty")
            } else {
                selection.skipped.forEachIndexed { index, item ->
                    appendLine(item.item.toMetadataLine(index = index, selected = false, reason = item.reason))
                }
            }
            appendLine()
            appendLine("[candidate_files]")
            if (selection.candidates.isEmpty()) {
                appendLine("empty")
            } else {
                // Each candidate was put in exactly one of selected or skipped, so its reason is
                // the skip reason or "selected".
                selection.candidates.forEachIndexed { index, item ->
                    val selected = selection.selected.any { it.file.absolutePath == item.file.absolutePath }
                    val skippedReason = selection.skipped
                        .firstOrNull { it.item.file.absolutePath == item.file.absolutePath }
                        ?.reason
                        ?: if (selected) "selected" else "unknown"
                    appendLine(item.toMetadataLine(index = index, selected = selected, reason = skippedReason))
                }
            }
        }
    }

    /**
     * Formats one comma-separated line per file. Size and lastModified are read when the line is
     * built, so for a file still being written they may differ from the sums stored in
     * LogSelection.
     */
    private fun LogFileItem.toMetadataLine(
        index: Int,
        selected: Boolean,
        reason: String,
    ): String {
        return buildString {
            append("index=")
            append(index)
            append(", group=")
            append(group)
            append(", selected=")
            append(selected)
            append(", reason=")
            append(reason)
            append(", name=")
            append(file.name)
            append(", bytes=")
            append(file.length())
            append(", lastModified=")
            append(file.lastModified())
            append(", path=")
            append(file.absolutePath)
        }
    }

    private fun base64NoWrapLength(bytes: Long): Long {
        // Zero or negative sizes give 0 characters.
        if (bytes <= 0L) return 0L
        // (bytes + 2) / 3 is ceiling division: 1 or 3 bytes give 4 characters, and 4 bytes give 8.
        return ((bytes + 2L) / 3L) * 4L
    }

    private fun estimateUploadJsonBytes(fileName: String, base64Chars: Long): Long {
        // Measures the string form of a request with empty content, then adds the Base64 length.
        // Its timestamp is taken separately, so the figure is an estimate of the sent body.
        val requestWithoutLogBase64 = UploadLogsReq(
            fileName = fileName,
            mimeType = "application/zip",
            contentBase64 = "",
            appVersion = "1.1.8",
            deviceModel = "${Build.MANUFACTURER} ${Build.MODEL}",
            osVersion = "Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})",
            clientCreatedAt = System.currentTimeMillis(),
        ).toString()
        return requestWithoutLogBase64.length.toLong() + base64Chars
    }

    private data class LogFileItem(
        val group: String,
        val file: File,
    )

    private data class SkippedLogFileItem(
        val item: LogFileItem,
        val reason: String,
    )

    /**
     * The three byte sums are computed once when the selection is built and do not follow later
     * file growth.
     */
    private data class LogSelection(
        val candidates: List<LogFileItem>,
        val selected: List<LogFileItem>,
        val skipped: List<SkippedLogFileItem>,
    ) {
        val candidateRawBytes: Long = candidates.sumOf { it.file.length() }
        val selectedRawBytes: Long = selected.sumOf { it.file.length() }
        val skippedRawBytes: Long = skipped.sumOf { it.item.file.length() }
    }

    private data class UploadPackageMetrics(
        val zipBytes: Long,
        val base64Chars: Long,
        val estimatedJsonBytes: Long,
    )

    companion object {
        private const val TAG = "CloudLogRepository"
        private const val LOG_UPLOAD_CACHE_DIR = "log_upload"
        private const val LOG_UPLOAD_FILE_PREFIX = "ring_logs_"
        /**
         * Caps how many separate SDK files are collected, however small they are.
         */
        private const val MAX_SDK_LOG_FILES = 20
        /**
         * 18 × 1024 × 1024 = 18,874,368 bytes. The cap applies to raw file sizes before
         * compression, not to the zip or Base64 size.
         */
        private const val MAX_RAW_LOG_BYTES = 18L * 1024L * 1024L
    }
}
