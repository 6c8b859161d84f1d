/*
 * Runs ring commands one at a time through a single consumer coroutine. execute checks the sport
 * guard, the capacity, the duplicate key and the connection. It then puts a QueuedCommand into a
 * priority queue and suspends on that command's deferred result. The consumer loop started by
 * initialize polls the queue. executeCommand runs each command under the operation manager with a
 * timeout and retries, completes the deferred, and calls cleanup to release the dedup key and
 * lower the pending count. initialize must be called before execute; cancelAll stops the consumer,
 * completes waiting commands as cancelled and allows a new initialize.
 */
package com.oblafen.ring.data.ble.command

import com.oblafen.ring.data.ble.model.BleConnectionState
import com.oblafen.ring.RingApp
import com.oblafen.ring.core.common.DispatcherProvider
import com.oblafen.ring.core.logging.AppLogger
import com.oblafen.ring.data.ble.sport.ActiveSportGuard
import com.oblafen.ring.data.ble.sport.connectedDeviceId
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.PriorityBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/** 判断连接状态是否为已连接。 */
internal fun BleConnectionState.isConnected(): Boolean = this is BleConnectionState.Connected

/**
 * queueCapacity limits pendingCommands, which counts the running command as well as the waiting
 * ones. When activeSportGuard is null, every sport check is skipped.
 */
class RingCommandExecutor(
    private val dispatcherProvider: DispatcherProvider,
    private val queueCapacity: Int = 50,
    private val tag: String = "RingCommandExecutor",
    private val activeSportGuard: ActiveSportGuard? = null,
) {
    /**
     * Mirrors pendingCommands: it rises on enqueue and falls only when a command finishes, so a
     * single running command with an empty queue still reads 1.
     */
    private val _queueSize = MutableStateFlow(0)
    val queueSize: StateFlow<Int> = _queueSize.asStateFlow()

    private val _isExecuting = MutableStateFlow(false)
    val isExecuting: StateFlow<Boolean> = _isExecuting.asStateFlow()

    /**
     * Tracks the operation type currently running; tryStartOperation refuses a start that
     * conflicts with it.
     */
    private val operationManager = RingOperationManager(tag)

    /**
     * Set only while executeCommand runs a command that passed the dequeue sport check; null
     * otherwise.
     */
    private val _currentCommandInfo = MutableStateFlow<CommandExecutionInfo?>(null)
    val currentCommandInfo: StateFlow<CommandExecutionInfo?> = _currentCommandInfo.asStateFlow()

    /**
     * The head is the smallest element by QueuedCommand.compareTo, so lower priority order is
     * served first.
     */
    private val commandQueue = PriorityBlockingQueue<QueuedCommand<*>>()
    /**
     * Gives each enqueued command an increasing number that breaks priority ties in arrival order.
     */
    private val commandSequence = AtomicLong(0)
    /**
     * A key is held from enqueue until cleanup, so a second command with the same key is rejected
     * while the first waits or runs.
     */
    private val deduplicationKeys: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val executeLock = kotlinx.coroutines.CompletableDeferred<Unit>()
    private var consumerJob: Job? = null
    private val pendingCommands = AtomicInteger(0)
    /**
     * Becomes true right after the consumer is launched and false again in cancelAll.
     */
    private var isInitialized = false

    /**
     * Any missing instance, missing client or exception yields Idle, which is not Connected, so
     * commands that require a connection are refused.
     */
    private fun getCurrentConnectionState(): BleConnectionState {
        return try {
            RingApp.instance?.bleClient?.connectionState?.value ?: BleConnectionState.Idle
        } catch (_: Exception) {
            BleConnectionState.Idle
        }
    }

    /**
     * Returns null when the connection state carries no connected device id; otherwise pairs that
     * id with the current user id, which may be null.
     */
    private fun currentConnectionOwner(): CommandConnectionOwner? {
        val deviceId = getCurrentConnectionState().connectedDeviceId() ?: return null
        return CommandConnectionOwner(
            userId = RingApp.instance?.userRepository?.currentUser?.value?.userId,
            deviceId = deviceId,
        )
    }

    private fun getCurrentDeviceId(): String? {
        return try {
            RingApp.instance?.bleClient?.connectionController?.currentDeviceId
        } catch (_: Exception) {
            null
        }
    }

    /**
     * The result deferred is completed by executeCommand or by cancelAll, and execute awaits it.
     */
    data class QueuedCommand<T>(
        val command: RingCommand<T>,
        val queuedAt: Long,
        val deduplicationKey: String?,
        val sequence: Long,
        val connectionOwner: CommandConnectionOwner? = null,
        val result: CompletableDeferred<RingResult<T>> = CompletableDeferred(),
    ) : Comparable<QueuedCommand<*>> {
        /**
         * Example: HIGH(0) against NORMAL(10) gives -10, so HIGH runs first; two NORMAL commands
         * with sequence 3 and 5 give -1, so 3 runs first.
         */
        override fun compareTo(other: QueuedCommand<*>): Int {
            val priorityCompare = command.priority.order.compareTo(other.command.priority.order)
            return if (priorityCompare == 0) {
                sequence.compareTo(other.sequence)
            } else {
                priorityCompare
            }
        }
    }

    /**
     * A second call while initialized only logs a warning; no second consumer is started.
     */
    fun initialize(scope: CoroutineScope) {
        if (isInitialized) {
            AppLogger.w(tag, "Executor already initialized")
            return
        }

        // The consumer is a child of the caller's scope, so cancelling that scope also stops it.
        consumerJob = scope.launch(dispatcherProvider.io + CoroutineName("RingCommandExecutor")) {
            AppLogger.d(tag, "RingCommandExecutor started")
            executeLock.complete(Unit)

            while (isActive) {
                try {
                    // Poll with a timeout so the loop can notice cancellation between commands.
                    val queuedCommand = withContext(dispatcherProvider.io) {
                        commandQueue.poll(1, TimeUnit.SECONDS)
                    }

                    // A null result means the one-second poll timed out, and the loop checks
                    // isActive again.
                    if (queuedCommand != null) {
                        executeCommand(queuedCommand)
                    }
                } catch (e: CancellationException) {
                    AppLogger.d(tag, "RingCommandExecutor cancelled")
                    return@launch
                } catch (e: Exception) {
                    AppLogger.e(tag, "Error in command consumer", e)
                    delay(100)
                }
            }
        }

        isInitialized = true
        AppLogger.d(tag, "RingCommandExecutor initialized")
    }

    /**
     * Checks run in a fixed order: sport guard, capacity, duplicate key, connection. Any rejection
     * returns at once without touching the queue, counters or dedup keys.
     */
    suspend fun <T> execute(command: RingCommand<T>): RingResult<T> {
        check(isInitialized) { "Executor not initialized" }

        val queuedAt = System.currentTimeMillis()
        val sportState = activeSportGuard?.state?.value
        if (activeSportGuard != null && !canRunCommand(activeSportGuard, command)) {
            AppLogger.w(
                tag,
                "BLE command rejected: active sport, command=${command.name}, operation=${command.operationType}, session=${sportState?.sessionId}",
            )
            return RingResult.Busy.withContext("运动记录中，请结束运动后再操作")
        }
        // Example: with the default capacity of 50 and 50 commands pending, the next call gets
        // Busy.
        if (pendingCommands.get() >= queueCapacity) {
            AppLogger.w(tag, "Queue is full, rejecting command: ${command.name}")
            return RingResult.Busy.withContext("队列已满")
        }

        val dedupKey = command.deduplicationKey
        if (dedupKey != null && deduplicationKeys.contains(dedupKey)) {
            AppLogger.w(tag, "Duplicate command rejected: ${command.name} (key=$dedupKey)")
            return RingResult.Busy.withContext("命令重复: ${command.name}")
        }

        // The sequence number is used even when the connection check below rejects the command.
        val queuedCommand = QueuedCommand(
            command = command,
            queuedAt = queuedAt,
            deduplicationKey = dedupKey,
            sequence = commandSequence.getAndIncrement(),
            connectionOwner = currentConnectionOwner(),
        )

        val connectionState = getCurrentConnectionState()
        if (command.requiresConnected && !connectionState.isConnected()) {
            AppLogger.w(tag, "Command requires connection but device is not connected: ${command.name}")
            return RingResult.Disconnected
        }

        // The key is added only after every check has passed, so a rejected command never holds a
        // key.
        if (dedupKey != null) {
            deduplicationKeys.add(dedupKey)
        }

        // The count is raised before put, so the consumer's decrement for this command cannot come
        // before its increment.
        pendingCommands.incrementAndGet()
        commandQueue.put(queuedCommand)
        _queueSize.value = pendingCommands.get()

        AppLogger.d(
            tag,
            "Command queued: ${command.name} (id=${command.id}, priority=${command.priority}, queueSize=$pendingCommands)",
        )

        // Suspends the caller until the consumer or cancelAll completes this command's deferred.
        return withContext(dispatcherProvider.io) {
            queuedCommand.result.await()
        }
    }

    private suspend fun <T> executeCommand(queuedCommand: QueuedCommand<T>) {
        val command = queuedCommand.command
        _isExecuting.value = true
        val startTimeMs = System.currentTimeMillis()

        // The guard is checked again at dequeue, because a sport session may have started while
        // the command waited.
        val sportState = activeSportGuard?.state?.value
        if (activeSportGuard != null && !canRunCommand(activeSportGuard, command)) {
            val rejectedResult = RingResult.Busy.withContext("运动记录中，请结束运动后再操作")
            AppLogger.w(
                tag,
                "BLE command rejected before execute: active sport, command=${command.name}, operation=${command.operationType}, session=${sportState?.sessionId}",
            )
            queuedCommand.result.complete(rejectedResult)
            cleanup(
                deduplicationKey = queuedCommand.deduplicationKey,
                startTimeMs = startTimeMs,
                result = rejectedResult,
            )
            _isExecuting.value = false
            _currentCommandInfo.value = null
            return
        }

        // A null id becomes an empty string, which toLogString prints as "****".
        val deviceId = getCurrentDeviceId()

        _currentCommandInfo.value = CommandExecutionInfo(
            commandId = command.id,
            commandName = command.name,
            deviceId = deviceId ?: "",
            operationType = command.operationType,
            queuedAt = queuedCommand.queuedAt,
            startedAt = startTimeMs,
            activeOperation = operationManager.currentType,
        )

        // On a conflict, no operation was started, so endOperation is not called; cleanup gets no
        // result and logs "unknown".
        if (!operationManager.tryStartOperation(
                type = command.operationType,
                commandId = command.id,
                timeoutMillis = command.timeoutMillis,
            )
        ) {
            queuedCommand.result.complete(RingResult.Busy.withContext("Operation conflict"))
            cleanup(
                deduplicationKey = queuedCommand.deduplicationKey,
                startTimeMs = startTimeMs,
            )
            _isExecuting.value = false
            _currentCommandInfo.value = null
            return
        }

        // The timer runs in its own scope, not as a child of the consumer. handleTimeout only logs
        // and may wait; it does not change the result. The finally block cancels the timer.
        val timeoutJob: Job? = if (command.timeoutMillis > 0) {
            CoroutineScope(dispatcherProvider.io).launch {
                delay(command.timeoutMillis)
                handleTimeout(command)
            }
        } else {
            null
        }

        // Default result if the loop never assigns one.
        var lastResult: RingResult<T> = RingResult.Timeout.uncertain(
            operationName = command.name,
            timeoutMillis = command.timeoutMillis,
        )
        // Counts retries, not attempts: the first attempt runs with 0.
        var retryCount = 0

        try {
            // Run the command, retrying timeouts and retryable failures as the retry policy allows.
            while (true) {
                // Each attempt gets the full timeoutMillis; a null from withTimeoutOrNull becomes
                // an uncertain Timeout.
                val result = withTimeoutOrNull(command.timeoutMillis) {
                    try {
                        command.sdkCalls.forEach { call ->
                            AppLogger.d(tag, ">>> $call")
                        }
                        // Commands that need a connection run through executeForConnectionOwner,
                        // which gets the owner captured at enqueue time and the owner at this
                        // moment.
                        if (command.requiresConnected) {
                            executeForConnectionOwner(
                                expected = queuedCommand.connectionOwner,
                                current = currentConnectionOwner(),
                            ) {
                                command.execute()
                            }
                        } else {
                            command.execute()
                        }
                    } catch (e: Exception) {
                        AppLogger.e(tag, "Command execution error: ${command.name}", e)
                        RingResult.Failed.error(
                            message = e.message ?: "Execution error",
                            cause = e,
                            retryable = true,
                        )
                    }
                } ?: RingResult.Timeout.uncertain(
                    operationName = command.name,
                    timeoutMillis = command.timeoutMillis,
                )

                lastResult = result

                // Example with READ_WITH_RETRY: the first timeout passes canRetry(0), retryCount
                // becomes 1 and the delay is 2000 ms; the second passes canRetry(1) with a 4000 ms
                // delay; the third fails canRetry(2), so three attempts in all.
                when (result) {
                    is RingResult.Timeout -> {
                        if (command.retryPolicy.canRetry(retryCount, wasTimeout = true)) {
                            retryCount++
                            val delayMs = command.retryPolicy.calculateNextDelay(retryCount)
                            AppLogger.w(
                                tag,
                                "Command timeout, retrying ($retryCount/${command.retryPolicy.maxRetries}) after ${delayMs}ms: ${command.name}",
                            )
                            delay(delayMs)
                        } else {
                            break
                        }
                    }
                    is RingResult.Failed -> {
                        // A Failed result is retried only if it is retryable and the policy allows
                        // failure retries.
                        if (result.retryable && command.retryPolicy.canRetry(retryCount, wasTimeout = false)) {
                            retryCount++
                            val delayMs = command.retryPolicy.calculateNextDelay(retryCount)
                            AppLogger.w(
                                tag,
                                "Command failed, retrying ($retryCount/${command.retryPolicy.maxRetries}) after ${delayMs}ms: ${command.name}",
                            )
                            delay(delayMs)
                        } else {
                            break
                        }
                    }
                    else -> {
                        break
                    }
                }
            }
        } catch (e: kotlinx.coroutines.CancellationException) {
            lastResult = RingResult.Cancelled
        } catch (e: Exception) {
            AppLogger.e(tag, "Unexpected error executing command: ${command.name}", e)
            lastResult = RingResult.Failed.error(
                message = e.message ?: "Unexpected error",
                cause = e,
            )
        } finally {
            timeoutJob?.cancel()
        }

        // Completing first can resume the caller before endOperation and cleanup update the shared
        // state.
        queuedCommand.result.complete(lastResult)
        operationManager.endOperation(
            commandId = command.id,
            reason = lastResult.errorMessage(),
        )

        cleanup(
            deduplicationKey = queuedCommand.deduplicationKey,
            startTimeMs = startTimeMs,
            result = lastResult,
            retryCount = retryCount,
        )

        _isExecuting.value = false
        _currentCommandInfo.value = null
    }

    /**
     * Both guard checks must pass; the sport lease check applies only to SportLeaseBoundCommand.
     */
    private fun canRunCommand(
        guard: ActiveSportGuard,
        command: RingCommand<*>,
    ): Boolean {
        if (!guard.canRunBleOperation(command.operationType)) return false
        return if (command is SportLeaseBoundCommand) {
            guard.canRunSportLeaseCommand(command)
        } else {
            true
        }
    }

    /**
     * Only logs the timeout and, for commands whose timeout result is uncertain, waits 2000 ms;
     * the attempt's result is decided in executeCommand.
     */
    private suspend fun handleTimeout(command: RingCommand<*>) {
        AppLogger.w(
            tag,
            "Command timeout: ${command.name} (${command.timeoutMillis}ms)",
        )

        if (command.uncertainOnTimeout) {
            AppLogger.d(
                tag,
                "Command state uncertain, waiting for device response: ${command.name}",
            )
            delay(2000)
        }
    }

    /**
     * Disconnected force-ends the current operation; Connected only logs; other states are
     * ignored.
     */
    private fun handleConnectionStateChange(state: BleConnectionState) {
        when (state) {
            is BleConnectionState.Disconnected -> {
                AppLogger.w(tag, "Device disconnected, cancelling current operations")
                operationManager.forceEndOperation("Device disconnected")
            }
            is BleConnectionState.Connected -> {
                AppLogger.d(tag, "Device connected")
            }
            else -> {}
        }
    }

    /**
     * Releases the dedup key and lowers pendingCommands, clamped at 0 so a command finishing after
     * cancelAll reset the count cannot push it negative. A Success or null result is logged at
     * debug level, anything else at info level.
     */
    private fun cleanup(
        deduplicationKey: String?,
        startTimeMs: Long,
        result: RingResult<*>? = null,
        retryCount: Int = 0,
    ) {
        if (deduplicationKey != null) {
            deduplicationKeys.remove(deduplicationKey)
        }

        _queueSize.value = pendingCommands.updateAndGet { (it - 1).coerceAtLeast(0) }

        val durationMillis = System.currentTimeMillis() - startTimeMs
        val resultDesc = result?.errorMessage() ?: "unknown"
        val message = "Command completed: duration=${durationMillis}ms, result=$resultDesc, retryCount=$retryCount, queueSize=$pendingCommands"

        when (result) {
            is RingResult.Success, null -> AppLogger.d(tag, message)
            else -> AppLogger.i(tag, message)
        }
    }

    /**
     * Stops the consumer, completes every queued command's deferred as Cancelled, then resets the
     * operation manager, the keys, the counters and the flows. isInitialized becomes false, so
     * execute fails its check until initialize is called again.
     */
    fun cancelAll(reason: String = "Cancelled by user") {
        AppLogger.d(tag, "Cancelling all commands: $reason")
        consumerJob?.cancel()
        // Each waiting command is completed as cancelled, so no caller stays suspended in execute.
        generateSequence { commandQueue.poll() }.forEach { it.completeCancelled() }
        operationManager.reset()
        deduplicationKeys.clear()
        pendingCommands.set(0)
        _queueSize.value = 0
        _isExecuting.value = false
        _currentCommandInfo.value = null
        isInitialized = false
    }

    /**
     * complete returns false and changes nothing if the deferred already holds a result.
     */
    private fun <T> QueuedCommand<T>.completeCancelled() = result.complete(RingResult.Cancelled)

    fun destroy() {
        cancelAll("Executor destroyed")
        AppLogger.d(tag, "RingCommandExecutor destroyed")
    }

    /**
     * Returns a snapshot of the current state, not a stream.
     */
    fun getOperationState(): RingOperationManager.OperationState {
        return operationManager.observeOperationState().value
    }
}
