package com.cyvevel.iamok

/**
 * 一次心跳的完整结果：授权结果 + 是否请求诊断日志。
 */
data class HeartbeatOutcome(
    val result: HeartbeatResult,
    val diagRequested: Boolean = false
)
