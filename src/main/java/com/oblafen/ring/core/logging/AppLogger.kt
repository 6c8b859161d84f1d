/*
 * Mirrors each log call to logcat and, on one background thread, appends a timestamped line to
 * dated, numbered files under the app's files directory. initialize must run first: it loads or
 * seeds the persisted file mode, creates the logs directory, deletes files past the retention
 * window and creates today's file if missing. Until then logDirs is empty, so file writes are
 * dropped and path queries return nothing. The file mode picks which of v, d and trace reach disk,
 * while i, w and e queue a file write on every call. Lookups for writing roll over to a new
 * segment at the size cap and trim surplus same-day segments; lookups for reading only resolve
 * names.
 */
package com.oblafen.ring.core.logging

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors

object AppLogger {

    private const val TAG = "RingApp"
    private const val PREFIX = "[RingApp] "
    private const val LOG_DIR_NAME = "logs"
    private const val LOG_FILE_SUFFIX = ".log"
    private const val LOG_FILE_PREFIX = "ring_app_"
    private const val SPORT_PREFIX = "[Sport] "
    private const val PREFS_NAME = "app_logger_prefs"
    private const val KEY_LOG_FILE_MODE = "log_file_mode"
    /**
     * 5 * 1024 * 1024 = 5,242,880 bytes; once today's newest segment reaches this size, the next
     * write opens a segment with the next index.
     */
    private const val MAX_LOG_FILE_BYTES = 5L * 1024 * 1024
    // Maximum number of same-day log segments kept per directory.
    private const val MAX_LOG_FILES_PER_DAY = 5
    // logs 目录下最多保留最近 N 天文件，避免日志无界增长。
    private const val LOG_RETENTION_DAYS = 7
    /**
     * Gates v, d and trace entirely, both logcat and file; i, w and e ignore it.
     */
    private var isDebug = true
    /**
     * A single thread keeps appended lines in the order they were submitted.
     */
    private val fileExecutor = Executors.newSingleThreadExecutor()
    private val fileLock = Any()
    @Volatile
    var logFileMode: LogFileMode = LogFileMode.NORMAL
        private set
    /**
     * SimpleDateFormat is not thread-safe, so every use of either formatter synchronizes on that
     * formatter.
     */
    private val timestampFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault())
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
    private var prefs: SharedPreferences? = null

    enum class LogFileMode(
    ) {
        NORMAL,
        VERBOSE,
        TRACE;

        companion object {
            /**
             * A string matching no entry yields NORMAL rather than null, so initialize treats it
             * as a stored value and does not apply its default.
             */
            fun fromName(name: String?): LogFileMode = entries.firstOrNull { it.name == name } ?: NORMAL
        }
    }

    private var logDirs: List<File> = emptyList()
    fun initialize(context: Context, defaultVerboseFileLogging: Boolean = false) {
        val appContext = context.applicationContext
        prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val defaultMode = if (defaultVerboseFileLogging) LogFileMode.VERBOSE else LogFileMode.NORMAL
        val storedMode = prefs?.getString(KEY_LOG_FILE_MODE, null)?.let(LogFileMode::fromName)
        // The default applies and is persisted only when nothing is stored; a first run with
        // defaultVerboseFileLogging = true stores VERBOSE, and later runs ignore the argument.
        logFileMode = if (prefs == null || storedMode == null) {
            defaultMode.also { prefs?.edit()?.putString(KEY_LOG_FILE_MODE, it.name)?.apply() }
        } else {
            storedMode
        }
        logDirs = listOf(File(appContext.filesDir, LOG_DIR_NAME)).onEach { dir ->
            if (!dir.exists()) {
                dir.mkdirs()
            }
        }
        // Old files are pruned before today's file is touched, so the session starts from the
        // retained set.
        cleanupOldLogs()
        // currentLogFilesForRead returns one file per directory; the parent filter matches each
        // file back to its directory, and a missing file is created as index 00.
        logDirs.flatMap { dir -> currentLogFilesForRead().filter { it.parentFile == dir } }.forEach { file ->
            try {
                if (!file.exists()) {
                    file.createNewFile()
                }
            } catch (e: Exception) {
                Log.w(TAG, "$PREFIX file log create failed: ${file.absolutePath}, ${e.message}")
            }
        }
        i(
            TAG,
            "file logging initialized: mode=${logFileMode.name}, maxFileBytes=$MAX_LOG_FILE_BYTES, files=${currentLogFilesForRead().joinToString { it.name }}, append=true"
        )
        i(TAG, "========== app log session start ==========")
    }

    fun setDebug(debug: Boolean) {
        isDebug = debug
    }

    fun setLogFileMode(mode: LogFileMode) {
        // Re-setting the current mode writes no preference and logs nothing.
        if (logFileMode == mode) return
        logFileMode = mode
        prefs?.edit()?.putString(KEY_LOG_FILE_MODE, mode.name)?.apply()
        i(TAG, "log file mode changed: ${mode.name}")
    }


    fun v(tag: String = TAG, message: String) {
        if (isDebug) {
            val normalizedMessage = formatMessage(tag, message)
            // Logcat always uses the fixed TAG; the caller's tag only drives the sport-prefix
            // check in formatMessage and never appears in the output.
            Log.v(TAG, "$PREFIX$normalizedMessage")
            if (shouldWriteVerboseToFile()) {
                writeToFile("V", normalizedMessage)
            }
        }
    }

    fun d(tag: String = TAG, message: String) {
        if (isDebug) {
            val normalizedMessage = formatMessage(tag, message)
            Log.d(TAG, "$PREFIX$normalizedMessage")
            if (shouldWriteDebugToFile()) {
                writeToFile("D", normalizedMessage)
            }
        }
    }

    fun trace(tag: String = TAG, message: String) {
        if (isDebug) {
            val normalizedMessage = formatMessage(tag, message)
            // Trace shares logcat's verbose priority but is marked "T" in the file.
            Log.v(TAG, "$PREFIX$normalizedMessage")
            if (shouldWriteTraceToFile()) {
                writeToFile("T", normalizedMessage)
            }
        }
    }

    /** @param tag 模块名 */
    fun i(tag: String = TAG, message: String) {
        val normalizedMessage = formatMessage(tag, message)
        Log.i(TAG, "$PREFIX$normalizedMessage")
        writeToFile("I", normalizedMessage)
    }

    /** @param tag 模块名 */
    fun w(tag: String = TAG, message: String) {
        val normalizedMessage = formatMessage(tag, message)
        Log.w(TAG, "$PREFIX$normalizedMessage")
        writeToFile("W", normalizedMessage)
    }

    /** @param tag 模块名 */
    fun e(tag: String = TAG, message: String, throwable: Throwable? = null) {
        val normalizedMessage = formatMessage(tag, message)
        Log.e(TAG, "$PREFIX$normalizedMessage", throwable)
        val content = buildString {
            append(normalizedMessage)
            // The stack trace follows a newline, so a file entry can span several lines, and only
            // the first line carries the timestamp and level.
            throwable?.let { append('\n').append(it.stackTraceToStringSafe()) }
        }
        writeToFile("E", content)
    }

    private fun formatMessage(tag: String, message: String): String {
        // Returning already-prefixed messages unchanged keeps the prefix from being doubled.
        if (message.startsWith(SPORT_PREFIX)) return message
        val isSportTag = tag.contains("Sport", ignoreCase = true)
        val isConnectionSportMessage = tag == "BleConnectionSupervisor" &&
            (message.contains("sport", ignoreCase = true) || message.contains("运动"))
        val isSportRawMessage = tag == TAG &&
            (
                message.contains("sport", ignoreCase = true) ||
                    message.contains("运动") ||
                    message.contains("Real_UploadOGA")
                )
        // For example, tag "SportSync" with message "start" becomes "[Sport] start", while tag
        // "Ble" with the same message stays "start".
        return if (isSportTag || isConnectionSportMessage || isSportRawMessage) {
            "$SPORT_PREFIX$message"
        } else {
            message
        }
    }

    /** MAC 日志脱敏：保留首尾段，中间掩码。 */
    fun maskMac(mac: String?): String {
        if (mac.isNullOrEmpty()) return "?"
        // Values under 12 characters are returned unmasked. "AA:BB:CC:DD:EE:FF" (17 chars) keeps
        // its first and last five characters and becomes "AA:BB:**:**:EE:FF".
        if (mac.length < 12) return mac
        return "${mac.substring(0, 5)}:**:**:${mac.substring(mac.length - 5)}"
    }

    /** 获取当前日志文件路径；未初始化时返回 null */
    fun getLogFilePath(): String? = currentLogFilesForRead().firstOrNull()?.absolutePath

    /** 获取各日志目录当天最新的日志文件路径。 */
    fun getLogFilePaths(): List<String> = currentLogFilesForRead().map { it.absolutePath }

    /** 获取全部日志文件路径（含历史天）。 */
    fun getAllLogFilePaths(): List<String> {
        // Today's expected names, which may not exist yet, are merged with the files actually
        // listed; distinctBy removes the overlap, and a missing file reports lastModified 0, so it
        // sorts last.
        val result = currentLogFilesForRead() + logDirs.flatMap { dir ->
            dir.listFiles()
                ?.filter { it.isFile && isAppLogFile(it) }
                ?.toList()
                ?: emptyList()
        }
        return result
            .distinctBy { it.absolutePath }
            .sortedByDescending { it.lastModified() }
            .map { it.absolutePath }
    }

    data class LogFileInfo(
        val path: String,
        val name: String,
        val bytes: Long,
        val lastModified: Long
    )

    /**
     * Paths from getAllLogFilePaths can include today's not-yet-created file, which the exists
     * filter drops.
     */
    fun getAllLogFileInfos(): List<LogFileInfo> {
        return getAllLogFilePaths()
            .map { File(it) }
            .filter { it.exists() && it.isFile }
            .map {
                LogFileInfo(
                    path = it.absolutePath,
                    name = it.name,
                    bytes = it.length(),
                    lastModified = it.lastModified(),
                )
            }
    }

    fun cleanupNonCurrentDayLogs() {
        // Every segment whose name carries another day's date is deleted, and all of today's
        // segments are kept.
        val today = synchronized(dateFormat) { dateFormat.format(Date()) }
        logDirs.forEach { dir ->
            dir.listFiles()
                ?.filter { it.isFile && isAppLogFile(it) && extractLogDate(it.name) != today }
                ?.forEach { file ->
                    runCatching {
                        check(file.delete()) { "delete returned false" }
                    }.onSuccess {
                        Log.i(TAG, "$PREFIX non-current log deleted: ${file.absolutePath}")
                    }.onFailure {
                        Log.w(TAG, "$PREFIX non-current log delete failed: ${file.absolutePath}, ${it.message}")
                    }
                }
        }
    }

    private fun writeToFile(level: String, message: String) {
        // The timestamp is taken on the caller's thread, so it records call time rather than when
        // the executor runs the write.
        val timeStr = synchronized(timestampFormat) { timestampFormat.format(Date()) }
        val line = "$timeStr $level $PREFIX$message\n"
        fileExecutor.execute {
            synchronized(fileLock) {
                val files = currentLogFilesForWrite()
                // Before initialize, logDirs is empty and the line is silently dropped.
                if (files.isEmpty()) return@synchronized
                for (logFile in files) {
                    try {
                        // Recreates the directory in case it was removed while the app was
                        // running.
                        logFile.parentFile?.mkdirs()
                        logFile.appendText(line)
                    } catch (e: Exception) {
                        Log.w(TAG, "$PREFIX file log write failed: ${logFile.absolutePath}, ${e.message}")
                    }
                }
            }
        }
    }


    private fun currentLogFilesForRead(): List<File> {
        val dateStr = synchronized(dateFormat) { dateFormat.format(Date()) }
        return logDirs.map { dir ->
            newestLogFileForDate(dir, dateStr) ?: File(dir, indexedLogFileName(dateStr, 0))
        }
    }

    private fun currentLogFilesForWrite(): List<File> {
        val dateStr = synchronized(dateFormat) { dateFormat.format(Date()) }
        return logDirs.map { dir ->
            dir.mkdirs()
            val current = newestLogFileForDate(dir, dateStr)
            // If today's newest segment is index 02 and has reached the cap, nextLogIndex returns
            // 3, and the line goes to a new "_03" file.
            val target = when {
                current == null -> File(dir, indexedLogFileName(dateStr, 0))
                current.length() >= MAX_LOG_FILE_BYTES -> {
                    File(dir, indexedLogFileName(dateStr, nextLogIndex(dir, dateStr)))
                }
                else -> current
            }
            // Runs after the target is chosen; a rollover target does not exist yet, so it is not
            // counted. With indices 00 to 05 on disk, only 00 is dropped.
            cleanupExtraDailyLogs(dir, dateStr)
            target
        }
    }

    /**
     * 删除 logs 下日期超过保留天数的日志文件。
     * 仅按文件名日期判定，避免误删非日志文件。
     */
    private fun cleanupOldLogs() {
        // 7 * 24 * 60 * 60 * 1000 = 604,800,000 ms. Dates parse to local midnight, so a file dated
        // seven days ago falls before the cutoff at any later time of day.
        val cutoffMillis = System.currentTimeMillis() - LOG_RETENTION_DAYS * 24 * 60 * 60 * 1000L
        logDirs.forEach { dir ->
            dir.listFiles()
                ?.filter { it.isFile && isAppLogFile(it) }
                ?.forEach { logFile ->
                    val fileDate = extractLogDate(logFile.name)
                    // A date part that fails to parse throws inside runCatching, becomes null, and
                    // leaves that file untouched.
                    val fileTime = runCatching { synchronized(dateFormat) { dateFormat.parse(fileDate)?.time } }.getOrNull() ?: return@forEach
                    if (fileTime < cutoffMillis) {
                        runCatching {
                            check(logFile.delete()) { "delete returned false" }
                        }.onFailure {
                            Log.w(TAG, "$PREFIX old log delete failed: ${logFile.absolutePath}, ${it.message}")
                        }
                    }
                }
        }
    }

    private fun cleanupExtraDailyLogs(dir: File, dateStr: String) {
        dailyLogFiles(dir, dateStr).drop(MAX_LOG_FILES_PER_DAY).forEach { stale ->
            runCatching {
                check(stale.delete()) { "delete returned false" }
            }.onFailure {
                Log.w(TAG, "$PREFIX extra daily log delete failed: ${stale.absolutePath}, ${it.message}")
            }
        }
    }

    private fun newestLogFileForDate(dir: File, dateStr: String): File? =
        dailyLogFiles(dir, dateStr).firstOrNull()

    private fun dailyLogFiles(dir: File, dateStr: String): List<File> {
        // Sorting puts the highest index first, with the newer modification time breaking ties, so
        // firstOrNull gives the newest segment and drop keeps the highest indices.
        return dir.listFiles()
            ?.filter { it.isFile && isAppLogFile(it) && extractLogDate(it.name) == dateStr }
            ?.sortedWith(
                compareByDescending<File> { extractLogIndex(it.name) }
                    .thenByDescending { it.lastModified() }
            )
            ?: emptyList()
    }

    /**
     * With no segment for the date, the first index is 0.
     */
    private fun nextLogIndex(dir: File, dateStr: String): Int =
        dailyLogFiles(dir, dateStr)
            .maxOfOrNull { extractLogIndex(it.name) }
            ?.plus(1)
            ?: 0

    private fun indexedLogFileName(dateStr: String, index: Int): String =
        "$LOG_FILE_PREFIX${dateStr}_${index.toString().padStart(2, '0')}$LOG_FILE_SUFFIX"

    private fun isAppLogFile(file: File): Boolean =
        file.name.startsWith(LOG_FILE_PREFIX) && file.name.endsWith(LOG_FILE_SUFFIX)

    private fun extractLogDate(fileName: String): String =
        fileName.removePrefix(LOG_FILE_PREFIX).removeSuffix(LOG_FILE_SUFFIX).substringBefore('_')

    private fun extractLogIndex(fileName: String): Int =
        fileName.removePrefix(LOG_FILE_PREFIX)
            .removeSuffix(LOG_FILE_SUFFIX)
            .substringAfter('_', "0")
            .toIntOrNull()
            ?: 0

    /**
     * In NORMAL mode, none of v, d or trace reaches the file; VERBOSE adds only d, and TRACE adds
     * all three.
     */
    private fun shouldWriteVerboseToFile(): Boolean = logFileMode == LogFileMode.TRACE

    private fun shouldWriteDebugToFile(): Boolean =
        logFileMode == LogFileMode.VERBOSE || logFileMode == LogFileMode.TRACE

    private fun shouldWriteTraceToFile(): Boolean = logFileMode == LogFileMode.TRACE

    /**
     * printStackTrace also writes the chain of causes; closing the PrintWriter flushes it before
     * the text is read.
     */
    private fun Throwable.stackTraceToStringSafe(): String =
        StringWriter().use { stringWriter ->
            PrintWriter(stringWriter).use { printWriter ->
                printStackTrace(printWriter)
            }
            stringWriter.toString()
        }
}
