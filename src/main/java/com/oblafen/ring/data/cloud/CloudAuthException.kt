package com.oblafen.ring.data.cloud

// ── 异常类型 ──

data class CloudAuthException(
        val code: String,
        override val message: String
) : Exception(message)
