/*
 * Stores one event as a millisecond timestamp, a type and a detail, and formatTime renders it as
 * month-day time in the default time zone.
 */
package com.cyvevel.iamok

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 事件日志条目。
 */
data class EventLog(
    val timestamp: Long,   // 毫秒时间戳
    val type: String,      // 事件类型
    val detail: String,    // 人类可读详情
) {
    fun formatTime(): String =
        SimpleDateFormat("MM-dd HH:mm:ss", Locale.CHINA).format(Date(timestamp))
}
