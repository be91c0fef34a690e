/*
 * Keeps MonitorService alive with a self-renewing alarm chain. scheduleWatchdog arms a wake-up
 * broadcast 15 minutes out, and onReceive runs checkAndRestart, then re-arms the next tick.
 * scheduleRestart arms a one-shot broadcast that runs the same check but does not re-arm. The two
 * alarms use request codes 2001 and 2002 with distinct actions, so cancelWatchdog must rebuild
 * both identically to remove them.
 */
package com.cyvevel.iamok

import android.Manifest
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.SystemClock
import android.util.Log
import androidx.core.content.ContextCompat

/**
 * 看门狗定时检查器。
 *
 * 本地用 AlarmManager.setExactAndAllowWhileIdle 每 15 分钟检查 MonitorService 是否存活，
 * 掉线时通过 startForegroundService 恢复。
 *
 * 本类职责：
 *   1. 安排/取消定时检查（scheduleWatchdog / cancelWatchdog）。
 *   2. 收到 ALARM 广播后判断 Service 状态，掉线时按条件重启。
 */
class WatchdogReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "IamOK_Watchdog"
        private const val ACTION_WATCHDOG = "com.cyvevel.iamok.WATCHDOG_TICK"
        private const val ACTION_RESTART = "com.cyvevel.iamok.WATCHDOG_RESTART"
        private const val REQUEST_CODE = 2001
        /** 15 分钟 */
        const val CHECK_INTERVAL_MS = 15 * 60 * 1000L
        /** 重启延迟 3 秒 */
        const val RESTART_DELAY_MS = 3 * 1000L

        fun scheduleWatchdog(context: Context) {
            val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val intent = Intent(context, WatchdogReceiver::class.java).apply { action = ACTION_WATCHDOG }
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            val pi = PendingIntent.getBroadcast(context, REQUEST_CODE, intent, flags)
            am.cancel(pi)
            // Elapsed-realtime keeps counting through deep sleep and ignores wall-clock changes;
            // e.g. at elapsedRealtime 1,000,000 the tick fires at 1,900,000.
            val triggerAt = SystemClock.elapsedRealtime() + CHECK_INTERVAL_MS
            try {
                am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, pi)
            } catch (e: SecurityException) {
                am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, pi)
            }
            Log.i(TAG, "看门狗已安排，15 分钟后检查")
            // 记录下次看门狗心跳时间
            AppPrefs.setNextWatchdogAt(context, System.currentTimeMillis() + CHECK_INTERVAL_MS)
        }

        /** 安排一次延迟重启 */
        fun scheduleRestart(context: Context, delayMs: Long = RESTART_DELAY_MS) {
            val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val intent = Intent(context, WatchdogReceiver::class.java).apply { action = ACTION_RESTART }
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            // There is no cancel here: setting an alarm with an equal PendingIntent replaces the
            // earlier one, so a second call within the delay postpones the restart instead of
            // adding another.
            val pi = PendingIntent.getBroadcast(context, REQUEST_CODE + 1, intent, flags)
            val triggerAt = SystemClock.elapsedRealtime() + delayMs
            try {
                am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, pi)
            } catch (e: SecurityException) {
                am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, pi)
            }
            Log.i(TAG, "已安排 ${delayMs / 1000} 秒后重启 Service")
        }

        /** 取消所有看门狗定时 */
        fun cancelWatchdog(context: Context) {
            val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val flagsWatch = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            // action 须与安排时一致，否则匹配不到已安排的 PendingIntent
            val pi1 = PendingIntent.getBroadcast(
                context, REQUEST_CODE,
                Intent(context, WatchdogReceiver::class.java).apply { action = ACTION_WATCHDOG },
                flagsWatch
            )
            am.cancel(pi1)
            val pi2 = PendingIntent.getBroadcast(
                context, REQUEST_CODE + 1,
                Intent(context, WatchdogReceiver::class.java).apply { action = ACTION_RESTART },
                flagsWatch
            )
            am.cancel(pi2)
            Log.i(TAG, "看门狗已取消")
            // 清除下次看门狗心跳时间
            AppPrefs.setNextWatchdogAt(context, 0L)
        }
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        if (context == null) return
        // A null intent or action ends here, and any action other than the two below is logged and
        // ignored.
        val action = intent?.action ?: return
        Log.i(TAG, "收到: $action")
        when (action) {
            ACTION_WATCHDOG, ACTION_RESTART -> {
                checkAndRestart(context)
                // 每次看门狗唤醒后重新安排下一次
                if (action == ACTION_WATCHDOG) {
                    // Only the periodic tick re-arms itself; a restart broadcast is one-shot, so
                    // the 15-minute chain continues only while tick broadcasts keep arriving.
                    scheduleWatchdog(context)
                }
            }
        }
    }

    /**
     * The gates are checked in order and the first match returns: a running service, no device UID
     * (null or empty), a user pause, then missing permissions. Only when all pass is a foreground
     * start requested with the START_MONITOR action.
     */
    private fun checkAndRestart(context: Context) {
        // 1. Service 仍存活 → 正常，不动作
        if (MonitorService.isServiceRunning()) {
            Log.i(TAG, "Service 存活")
            return
        }
        // 2. 未注册（无 DeviceUID）→ 跳过
        val uid = AppPrefs.getDeviceUID(context)
        if (uid.isNullOrEmpty()) {
            Log.i(TAG, "未注册，跳过重启")
            return
        }
        // 3. 用户手动暂停 → 不重启
        if (AppPrefs.isMonitorPaused(context)) {
            Log.i(TAG, "已暂停，跳过重启")
            return
        }
        // 4. 未在监测且权限不足（首次启动场景）→ 不重启
        if (!AppPrefs.isMonitoring(context) && !checkPermissions(context)) {
            Log.i(TAG, "权限不足，跳过重启（首次启动场景）")
            return
        }
        val svc = Intent(context, MonitorService::class.java).apply {
            action = "com.cyvevel.iamok.START_MONITOR"
        }
        try {
            ContextCompat.startForegroundService(context, svc)
            Log.i(TAG, "看门狗重启 MonitorService")
            EventLogStore.add("SERVICE", "看门狗重启监测服务")
        } catch (e: Exception) {
            Log.e(TAG, "看门狗重启失败: ${e.message}", e)
        }
    }

    /** 检查监测所需权限是否全部授予 */
    private fun checkPermissions(context: Context): Boolean {
        // Background location and activity recognition are runtime permissions only from Android
        // 10 (Q), so older versions check fine location alone; every listed permission must be
        // granted.
        val perms = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                Manifest.permission.ACTIVITY_RECOGNITION
            )
        } else arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        return perms.all {
            ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }
    }
}
