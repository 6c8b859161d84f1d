/*
 * A closed set of app failures: fixed cases for Bluetooth, connection, permission, sync-queue and
 * capability problems, plus cases that carry a nullable code and message from the network or SDK,
 * or a raw Throwable.
 */
package com.oblafen.ring.core.error

sealed interface AppError {
    data object BluetoothDisabled : AppError
    data object ConnectTimeout : AppError
    data object DeviceDisconnected : AppError
    data object DeviceNotFound : AppError
    data class Network(val code: Int?, val message: String?) : AppError
    data object NetworkUnavailable : AppError
    data object PermissionDenied : AppError
    data class Sdk(val code: Int? = null, val message: String?) : AppError
    data object SyncInProgress : AppError
    data object SyncQueueFull : AppError
    data class Unknown(val throwable: Throwable) : AppError
    data object UnsupportedCapability : AppError
}
