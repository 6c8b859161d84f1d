/*
 * Converts user and app-state records between storage entities and domain models field by field.
 * Names change only for the local user id and the unit-suffixed heightCm and weightKg. Account
 * type is stored as the enum's name string, and revision and updatedAt pass through unchanged in
 * both directions.
 */
package com.oblafen.ring.data.user

import com.oblafen.ring.data.local.entity.AppStateEntity
import com.oblafen.ring.data.local.entity.UserProfileEntity
import com.oblafen.ring.domain.user.AccountType
import com.oblafen.ring.domain.user.UserAccount

/**
 * valueOf throws IllegalArgumentException if the stored string matches no AccountType constant,
 * unlike the legacy reader, which yields null instead.
 */
fun UserProfileEntity.toDomain(): UserAccount = UserAccount(
    userId = localUserId,
    accountType = AccountType.valueOf(accountType),
    serverUserId = serverUserId,
    nickname = nickname,
    phone = phone,
    avatarUrl = avatarUrl,
    height = heightCm,
    weight = weightKg,
    sex = sex,
    age = age,
    skinColor = skinColor,
    pendingDeviceSync = pendingDeviceSync,
    revision = revision,
    createdAt = createdAt,
    updatedAt = updatedAt,
)

fun UserAccount.toEntity(): UserProfileEntity = UserProfileEntity(
    localUserId = userId,
    serverUserId = serverUserId,
    accountType = accountType.name,
    nickname = nickname,
    phone = phone,
    avatarUrl = avatarUrl,
    heightCm = height,
    weightKg = weight,
    sex = sex,
    age = age,
    skinColor = skinColor,
    pendingDeviceSync = pendingDeviceSync,
    revision = revision,
    createdAt = createdAt,
    updatedAt = updatedAt,
)

fun AppStateEntity.toDomain(): AppState = AppState(
    onboardingCompleted = onboardingCompleted,
    userInfoSetupCompleted = userInfoSetupCompleted,
    deviceBindingCompleted = deviceBindingCompleted,
    revision = revision,
    updatedAt = updatedAt,
)

fun AppState.toEntity(): AppStateEntity = AppStateEntity(
    onboardingCompleted = onboardingCompleted,
    userInfoSetupCompleted = userInfoSetupCompleted,
    deviceBindingCompleted = deviceBindingCompleted,
    revision = revision,
    updatedAt = updatedAt,
)
