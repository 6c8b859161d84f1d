/*
 * A plain container that carries one list per kind of health reading from the local entity layer,
 * so a screen can receive every measurement type as one value. Each list defaults to empty, so a
 * caller sets only the kinds it loaded and the rest read as having no data.
 */
package com.oblafen.ring.ui.health

import com.oblafen.ring.data.local.entity.BloodLipidEntity
import com.oblafen.ring.data.local.entity.BloodOxygenEntity
import com.oblafen.ring.data.local.entity.BloodPressureEntity
import com.oblafen.ring.data.local.entity.BloodSugarEntity
import com.oblafen.ring.data.local.entity.EcgRecordEntity
import com.oblafen.ring.data.local.entity.HeartRateEntity
import com.oblafen.ring.data.local.entity.HrvEntity
import com.oblafen.ring.data.local.entity.PressureEntity
import com.oblafen.ring.data.local.entity.TemperatureEntity
import com.oblafen.ring.data.local.entity.UricAcidEntity

/**
 * Being a data class, equality compares all ten lists, and copy(heartRates = ...) replaces one
 * kind while the other nine are kept.
 */
data class HealthDataBundle(
    val heartRates: List<HeartRateEntity> = emptyList(),
    val bloodOxygens: List<BloodOxygenEntity> = emptyList(),
    val bloodPressures: List<BloodPressureEntity> = emptyList(),
    val hrvs: List<HrvEntity> = emptyList(),
    val bloodSugars: List<BloodSugarEntity> = emptyList(),
    val pressures: List<PressureEntity> = emptyList(),
    val temperatures: List<TemperatureEntity> = emptyList(),
    val ecgs: List<EcgRecordEntity> = emptyList(),
    val bloodLipids: List<BloodLipidEntity> = emptyList(),
    val uricAcids: List<UricAcidEntity> = emptyList(),
)
