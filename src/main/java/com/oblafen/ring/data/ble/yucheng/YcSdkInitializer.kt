/*
 * Initializes the YCBTClient SDK once per process and runs work on one lazily started
 * HandlerThread. obtainSdkHandler creates that thread and its Handler under a lock on first use.
 * runOnSdkThread posts a block to the thread and suspends the caller until the block returns or
 * throws. initializeOnSdkThread checks the volatile flag and then routes initialize through that
 * thread, and initialize sets the flag only after initClient returns normally.
 */
package com.oblafen.ring.data.ble.yucheng

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import com.oblafen.ring.core.logging.AppLogger
import com.yucheng.ycbtsdk.YCBTClient
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * 统一 SDK 初始化入口
 *
 * [initializeOnSdkThread] 在 SDK 独立工作线程中执行初始化。
 */
object YcSdkInitializer {

    private const val TAG = "YcSdkInitializer"

    /** 标记 SDK 是否已初始化 */
    @Volatile
    var isInitialized: Boolean = false
        private set

    /** SDK 独立工作线程（懒加载） */
    private var sdkHandler: Handler? = null
    private var sdkHandlerThread: HandlerThread? = null

    /**
     * The lock makes concurrent first callers share one HandlerThread instead of each starting
     * their own.
     */
    private fun obtainSdkHandler(): Handler = synchronized(this) {
        sdkHandler ?: HandlerThread("YcSdkThread").let { thread ->
            thread.start()
            Handler(thread.looper).also { handler ->
                sdkHandlerThread = thread
                sdkHandler = handler
            }
        }
    }

    /**
     * 在 SDK 工作线程上执行代码块
     */
    suspend fun <T> runOnSdkThread(block: () -> T): T {
        return suspendCancellableCoroutine { cont ->
            obtainSdkHandler().post {
                try {
                    val result = block()
                    // Drops the result if the caller was cancelled while the block was queued or
                    // running; the posted block itself is never removed, so it still runs.
                    if (cont.isActive) cont.resume(result)
                } catch (e: Exception) {
                    if (cont.isActive) cont.resumeWithException(e)
                }
            }
        }
    }

    /**
     * 同步初始化（已在 SDK 线程中调用）
     */
    fun initialize(context: Context) {
        if (isInitialized) {
            AppLogger.w(TAG, "SDK already initialized, skip")
            return
        }
        try {
            YCBTClient.initClient(context.applicationContext, false)
            isInitialized = true
            AppLogger.i(TAG, "Yucheng SDK 4.0.10 initialized")
        } catch (e: Exception) {
            AppLogger.e(TAG, "SDK init failed", e)
            throw e
        }
    }

    /**
     * 在 SDK 独立线程上初始化
     */
    suspend fun initializeOnSdkThread(context: Context) {
        if (isInitialized) {
            AppLogger.w(TAG, "SDK already initialized, skip")
            return
        }
        runOnSdkThread {
            initialize(context)
        }
    }

    /** SDK 日志开关（当前不做处理） */
    fun setDebugLog(enable: Boolean) {
    }
}
