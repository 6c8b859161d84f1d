package com.oblafen.ring.domain.user

/** 本地用户账户类型 */
enum class AccountType {
    /** 游客账户 */
    GUEST,

    /** 注册账户 */
    REGISTERED
}
