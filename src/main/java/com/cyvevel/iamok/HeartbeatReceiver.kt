/*
 * Drives a repeating heartbeat from alarms. Each alarm broadcast either skips the beat, when there
 * is no UID or monitoring is paused, or starts MonitorService with an action chosen by whether the
 * service is running. Both paths end in scheduleHeartbeat, which replaces the single pending alarm
 * with a new one, so every delivered alarm arms the next. The gap is random within a day or night
 * window, and the matching wall-clock time is saved in AppPrefs for display. cancelHeartbeat stops
 * the chain and clears that time.
 */
package com.cyvevel.iamok

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.util.Log
import androidx.core.content.ContextCompat
import java.util.Calendar

/**
 * 心跳广播接收器
 *
 * ── 触发流程 ─────────────────────────────────────────────────────────────────
 * 1. AlarmManager 到时间 → 发送 ACTION_HEARTBEAT_ALARM 广播
 * 2. 本 Receiver 接收广播
 * 3. startForegroundService(MonitorService) 触发心跳逻辑
 * 4. 安排下一次 AlarmManager
 */
class HeartbeatReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        // Ignores broadcasts with any other action, so only the alarm intent built in
        // scheduleHeartbeat runs a beat.
        if (context == null || intent?.action != ACTION_HEARTBEAT_ALARM) return
        Log.i(TAG, "心跳闹钟触发")

        val uid = AppPrefs.getDeviceUID(context)
        if (uid.isNullOrEmpty() || AppPrefs.isMonitorPaused(context)) {
            Log.i(TAG, "未注册或已暂停，跳过心跳")
            // Rescheduling here keeps the chain alive, so beats resume on their own once a UID
            // exists or the pause is lifted.
            scheduleHeartbeat(context)
            return
        }

        // 通知 MonitorService 执行心跳（Service 可能未启动，直接启动 / 重发）
        val svc = Intent(context, MonitorService::class.java)
        // A running service only needs the heartbeat action; otherwise the start action brings the
        // service back up in full.
        if (MonitorService.isServiceRunning()) {
            // Service 运行中 → 发送心跳 Action
            svc.action = "com.cyvevel.iamok.HEARTBEAT"
        } else {
            // Service 未启动 → 用 ACTION_START 完整重启
            Log.i(TAG, "Service 不存活，用 ACTION_START 完整重启")
            svc.action = "com.cyvevel.iamok.START_MONITOR"
        }

        // A failed start is logged and not rethrown, so the next alarm is still scheduled below.
        try {
            ContextCompat.startForegroundService(context, svc)
            Log.i(TAG, "已触发 MonitorService 心跳")
        } catch (e: Exception) {
            Log.e(TAG, "触发心跳失败: ${e.message}", e)
        }

        // 安排下一次
        scheduleHeartbeat(context)
    }

    companion object {
        const val ACTION_HEARTBEAT_ALARM = "com.cyvevel.iamok.HEARTBEAT_ALARM"

        // 心跳间隔（毫秒）：白天 30–60 分钟 / 夜间 60–120 分钟
        private const val NIGHT_START_HOUR = 22   // 22:00 进入夜间
        private const val NIGHT_END_HOUR   = 7    // 07:00 结束夜间

        private const val DAY_MIN_MS   = 30 * 60 * 1000L   // 白天最短 30 分钟
        private const val DAY_MAX_MS   = 60 * 60 * 1000L   // 白天最长 60 分钟
        private const val NIGHT_MIN_MS = 60 * 60 * 1000L   // 夜间最短 60 分钟
        private const val NIGHT_MAX_MS = 2 * 60 * 60 * 1000L // 夜间最长 2 小时

        private const val TAG = "IamOK_Heartbeat"

        // 固定 requestCode（用于 AlarmManager 的 PendingIntent）
        private const val REQUEST_CODE = 3001

        /** 计算下一次心跳间隔（毫秒） */
        private fun nextHeartbeatInterval(): Long {
            val cal = Calendar.getInstance()
            val hour = cal.get(Calendar.HOUR_OF_DAY)
            // The night window wraps past midnight, hence the OR: hours 23 and 6 count as night,
            // and hours 7 and 21 as day.
            val isNight = hour >= NIGHT_START_HOUR || hour < NIGHT_END_HOUR
            val minMs = if (isNight) NIGHT_MIN_MS else DAY_MIN_MS
            val maxMs = if (isNight) NIGHT_MAX_MS else DAY_MAX_MS
            // Uniform in [min, max): by day, a random value of 0.5 gives 30 + 0.5 × 30 = 45
            // minutes, or 2,700,000 ms.
            val interval = minMs + (Math.random() * (maxMs - minMs)).toLong()
            Log.i(TAG, "心跳间隔：${interval / 60_000}分钟（${if (isNight) "夜间" else "白天"}）")
            return interval
        }

        /**
         * 安排下一次心跳闹钟
         *
         * 使用 setExactAndAllowWhileIdle 在 Doze 模式下也能触发
         * 需要 SCHEDULE_EXACT_ALARM 权限（Android 12+），若无权限则降级到 setAndAllowWhileIdle()
         */
        fun scheduleHeartbeat(context: Context) {
            val alarm = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val intent = Intent(context, HeartbeatReceiver::class.java).apply {
                action = ACTION_HEARTBEAT_ALARM
            }
            // The same context, request code, component and action yield the same PendingIntent,
            // so every schedule and cancel targets one single alarm; FLAG_IMMUTABLE keeps the
            // system from filling in the intent.
            val pi = PendingIntent.getBroadcast(
                context, REQUEST_CODE, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            // 取消旧的
            alarm.cancel(pi)

            val interval = nextHeartbeatInterval()
            // The trigger uses the time-since-boot clock, which counts deep sleep and does not
            // move when the user changes the wall clock.
            val triggerAt = SystemClock.elapsedRealtime() + interval

            // Exact alarms can throw SecurityException when the app may not schedule them; the
            // catch falls back to an inexact while-idle alarm for the same target, which the
            // system may deliver later.
            try {
                alarm.setExactAndAllowWhileIdle(
                    AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    triggerAt, pi
                )
            } catch (e: SecurityException) {
                // 没有 SCHEDULE_EXACT_ALARM 权限，降级
                alarm.setAndAllowWhileIdle(
                    AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    triggerAt, pi
                )
            }

            Log.i(TAG, "心跳闹钟已安排，${interval / 60_000} 分钟后触发")

            // 持久化下次心跳时间
            // System.currentTimeMillis() 是墙钟时间，方便直接用于显示
            AppPrefs.setNextHeartbeatAt(context, System.currentTimeMillis() + interval)
        }

        /** 取消心跳闹钟 */
        fun cancelHeartbeat(context: Context) {
            val alarm = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // action 需与 scheduleHeartbeat 一致，PendingIntent 才能匹配到已安排的闹钟
            val intent = Intent(context, HeartbeatReceiver::class.java).apply {
                action = ACTION_HEARTBEAT_ALARM
            }
            val pi = PendingIntent.getBroadcast(
                context, REQUEST_CODE, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            // The stored next-heartbeat time is then reset to 0, so the display no longer shows a
            // pending beat.
            alarm.cancel(pi)
            // 清除下次心跳时间
            AppPrefs.setNextHeartbeatAt(context, 0L)
            Log.i(TAG, "心跳闹钟已取消")
        }
    }
}
