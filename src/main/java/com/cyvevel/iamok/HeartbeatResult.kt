package com.cyvevel.iamok

/** 心跳授权结果 */
enum class HeartbeatResult { AUTHORIZED, UNAUTHORIZED, TOKEN_INVALID, NETWORK_ERROR }
