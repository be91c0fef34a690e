/*
 * Restarts the monitoring foreground service after the device boots or the app is updated, unless
 * the stored monitor mode is paused. onReceive filters the incoming broadcast actions and passes
 * the matching ones to startMonitorService. That method checks the mode, starts MonitorService
 * with its start action, and then reschedules the watchdog.
 */
package com.cyvevel.iamok

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.ContextCompat

/**
 * BootReceiver - 开机自启接收器
 *
 * 监听系统开机广播，自动启动 MonitorService
 */
class BootReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "IamOK_BootReceiver"
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        // With no context there is nothing to start with, so the broadcast is dropped.
        if (context == null) return
        val action = intent?.action
        Log.i(TAG, "收到广播: $action")

        // Actions that are not listed here are logged and otherwise ignored.
        when (action) {
            Intent.ACTION_BOOT_COMPLETED,
            "android.intent.action.LOCKED_BOOT_COMPLETED",   // Direct Boot 模式
            Intent.ACTION_MY_PACKAGE_REPLACED,                // App 更新后
            "android.intent.action.QUICKBOOT_POWERON",
            "com.htc.powersense.BootReceiver" -> {
                startMonitorService(context)
            }
        }
    }

    private fun startMonitorService(context: Context) {
        // 暂停状态下跳过开机自启
        if (AppPrefs.isMonitorPaused(context)) {
            Log.i(TAG, "监测已暂停，跳过开机自启")
            return
        }
        val serviceIntent = Intent(context, MonitorService::class.java).apply {
            action = "com.cyvevel.iamok.START_MONITOR"
        }
        // 以前台服务方式启动
        try {
            // Any exception from the start is logged and not rethrown, and because the watchdog
            // call sits outside the try, it is rescheduled even when the start fails.
            ContextCompat.startForegroundService(context, serviceIntent)
            Log.i(TAG, "MonitorService 已启动（开机自启）")
        } catch (e: Exception) {
            Log.e(TAG, "开机自启失败: ${e.message}", e)
        }
        // 开机后重新调度看门狗
        WatchdogReceiver.scheduleWatchdog(context)
    }
}
