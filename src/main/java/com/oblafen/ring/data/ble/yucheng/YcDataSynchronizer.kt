package com.oblafen.ring.data.ble.yucheng

import com.oblafen.ring.data.ble.model.SyncDataType

// SDK data-type codes used when deleting synced history from the device
internal fun SyncDataType.toDeleteDataType(): Int? = when (this) {
    // null means this type has no delete code.
    SyncDataType.STEPS -> 1344
    SyncDataType.SLEEP -> 1345
    SyncDataType.HEART_RATE -> 1346
    SyncDataType.BLOOD_PRESSURE -> 1347
    SyncDataType.PRESSURE -> 1358
    SyncDataType.COMPOSITE -> 1348
    SyncDataType.SPOT_METRICS -> 1356
    // The when is exhaustive, so a new SyncDataType must be mapped here before the code compiles.
    SyncDataType.BLOOD_OXYGEN,
    SyncDataType.REALTIME_ACTIVITY,
    SyncDataType.SPORT_RAW -> null
}
