/*
 * Exposes the owning user id of a blood lipid entity as a plain function value.
 */
package com.oblafen.ring.data.repository

import com.oblafen.ring.data.local.entity.BloodLipidEntity

/**
 * Selector returning the entity's userId.
 */
internal object BloodLipidUserIdSelector : (BloodLipidEntity) -> Long {
    override fun invoke(entity: BloodLipidEntity): Long = entity.userId
}
