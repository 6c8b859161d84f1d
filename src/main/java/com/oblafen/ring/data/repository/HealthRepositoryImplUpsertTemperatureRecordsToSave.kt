package com.oblafen.ring.data.repository

import com.oblafen.ring.data.local.entity.TemperatureEntity

// Selects the user id of a temperature record to save
internal val recordsToSaveUserId: (TemperatureEntity) -> Long = { it.userId }
