package com.oblafen.ring.data.ble.command

import com.oblafen.ring.core.logging.AppLogger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Ring operation state manager
 *
 * Tracks the current active operation and provides conflict detection.
 * State is exposed via [StateFlow].
 */
class RingOperationManager(
    private val tag: String = "RingOperationManager"
) {
    private val _currentOperation = MutableStateFlow<ActiveRingOperation?>(null)
    val currentOperation: StateFlow<ActiveRingOperation?> = _currentOperation.asStateFlow()

    private val _operationHistory = MutableStateFlow<List<ActiveRingOperation>>(emptyList())
    val operationHistory: StateFlow<List<ActiveRingOperation>> = _operationHistory.asStateFlow()

    /**
     * Current operation type
     */
    val currentType: RingOperationType
        get() = _currentOperation.value?.type ?: RingOperationType.NONE

    /**
     * Whether there is an active operation
     */
    val hasActiveOperation: Boolean
        get() = _currentOperation.value != null

    /**
     * Check if a new operation would conflict with the current one
     */
    fun hasConflict(newType: RingOperationType): Boolean {
        // When idle, the policy is asked with NONE as the current type.
        return CommandConflictPolicy.conflicts(currentType, newType)
    }

    /**
     * Check if a specific operation type is currently active
     */
    fun hasActiveOperationOfType(type: RingOperationType): Boolean {
        return _currentOperation.value?.type == type
    }

    /**
     * Try to start a new operation
     *
     * @param type Operation type
     * @param commandId Command ID
     * @param timeoutMillis Timeout in milliseconds (non-positive or Long.MAX_VALUE for no timeout)
     * @return true if started successfully, false if there's a conflict
     */
    fun tryStartOperation(
        type: RingOperationType,
        commandId: String,
        timeoutMillis: Long
    ): Boolean {
        if (hasConflict(type)) {
            AppLogger.w(
                tag,
                "Operation conflict: trying to start $type while $currentType is running"
            )
            return false
        }

        val startedAt = System.currentTimeMillis()
        // Timeouts of zero or less, and Long.MAX_VALUE, give a null deadline, so the operation
        // never times out. Example: startedAt 1000 and timeout 30000 give deadlineAt 31000.
        val deadlineAt = timeoutMillis.takeIf { it > 0 && it < Long.MAX_VALUE }?.let {
            startedAt + it
        }

        val operation = ActiveRingOperation(
            type = type,
            commandId = commandId,
            startedAt = startedAt,
            timeoutAt = deadlineAt
        )

        // A start that passes the conflict check overwrites any current operation, and the
        // replaced one gets no end log.
        _currentOperation.value = operation
        // Every start is appended here, and ending an operation leaves it in the list; only reset
        // clears it.
        _operationHistory.value = _operationHistory.value + operation

        AppLogger.d(
            tag,
            "Operation started: $type (commandId=$commandId, timeout=${deadlineAt?.minus(startedAt) ?: "none"})ms"
        )
        return true
    }

    /**
     * End the current operation
     *
     * @param commandId Command ID to verify (must match current operation)
     * @param reason Reason for ending (for logging)
     */
    fun endOperation(commandId: String, reason: String = "completed") {
        val current = _currentOperation.value

        if (current == null) {
            AppLogger.w(tag, "No active operation to end")
            return
        }

        // An end call from a different command is ignored, so a late completion cannot clear a
        // newer operation.
        if (current.commandId != commandId) {
            AppLogger.w(
                tag,
                "Command ID mismatch: expected ${current.commandId}, got $commandId"
            )
            return
        }

        val duration = System.currentTimeMillis() - current.startedAt
        _currentOperation.value = null

        AppLogger.d(
            tag,
            "Operation ended: ${current.type} (duration=${duration}ms, reason=$reason)"
        )
    }

    /**
     * Force end the current operation regardless of its command ID
     */
    fun forceEndOperation(reason: String = "forced") {
        val current = _currentOperation.value
        if (current != null) {
            val duration = System.currentTimeMillis() - current.startedAt
            _currentOperation.value = null
            AppLogger.w(
                tag,
                "Operation forced ended: ${current.type} (duration=${duration}ms, reason=$reason)"
            )
        }
    }

    /**
     * Check if current operation has timed out
     */
    fun checkTimeout(): Boolean {
        // This only reports the timeout; the operation stays current until endOperation or
        // forceEndOperation clears it.
        val current = _currentOperation.value ?: return false
        return current.isTimedOut()
    }

    /**
     * Get timed-out command ID (if any)
     */
    fun getTimedOutCommandId(): String? {
        // Gives the id only once the deadline has passed, so it can be handed to endOperation.
        return _currentOperation.value?.takeIf { it.isTimedOut() }?.commandId
    }

    /**
     * Get conflict reason for a new operation
     */
    fun getConflictReason(newType: RingOperationType): String? {
        return CommandConflictPolicy.getConflictReason(currentType, newType)
    }

    /**
     * Get current operation description
     */
    fun getCurrentOperationDescription(): String {
        return _currentOperation.value?.let {
            "${it.type.name} (${it.commandId}, ${(System.currentTimeMillis() - it.startedAt)}ms)"
        } ?: "None"
    }

    /**
     * Reset all state
     */
    fun reset() {
        // History is cleared either way, but the reset is logged only when an operation was
        // active.
        val hadOperation = _currentOperation.value != null
        _currentOperation.value = null
        _operationHistory.value = emptyList()
        if (hadOperation) {
            AppLogger.d(tag, "Operation manager reset")
        }
    }

    /**
     * Snapshot of the current operation state, wrapped in a flow
     */
    fun observeOperationState(): StateFlow<OperationState> {
        val current = _currentOperation.value
        // This builds a new flow holding one snapshot taken now; it does not follow later starts
        // or ends.
        return MutableStateFlow(
            OperationState(
                isIdle = current == null,
                currentType = current?.type ?: RingOperationType.NONE,
                currentCommandId = current?.commandId,
                duration = current?.let {
                    System.currentTimeMillis() - it.startedAt
                },
                isTimedOut = current?.isTimedOut() ?: false
            )
        )
    }

    /**
     * Operation state snapshot
     */
    data class OperationState(
        val isIdle: Boolean,
        val currentType: RingOperationType,
        val currentCommandId: String?,
        val duration: Long?, // milliseconds
        val isTimedOut: Boolean
    )
}
