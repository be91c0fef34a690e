/*
 * Builds one JSON diagnostic snapshot of app and device state, and can upload it. collect reads
 * the app version, the permission and power flags, the sticky battery broadcast, the values stored
 * in AppPrefs and the current EventLogStore entries, then nests the permission object and the log
 * array in one top-level object. collectAndReport needs a stored device UID and token, then calls
 * collect, passes the result to ApiClient.reportDiag and records the outcome as DIAG events.
 */
package com.cyvevel.iamok

import android.Manifest
import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject

/**
 * 远程诊断采集器
 *
 * 采集设备全量诊断信息（版本、权限、电量、调度时间点、事件日志），用于排查无异常报错的静默故障。
 */
object DiagCollector {

    /** 采集诊断包（不含上报，直接返回 JSONObject） */
    fun collect(context: Context): JSONObject {
        val pm = context.packageManager
        // Falls back to "unknown" both when versionName is null and when the package lookup
        // throws.
        val versionName = try {
            pm.getPackageInfo(context.packageName, 0).versionName ?: "unknown"
        } catch (e: Exception) { "unknown" }

        // The safe casts give null instead of throwing, and the flags below that read these
        // services then fall back to false.
        val am = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
        val pmWake = context.getSystemService(Context.POWER_SERVICE) as? PowerManager

        val perms = JSONObject().apply {
            put("fine_location", granted(context, Manifest.permission.ACCESS_FINE_LOCATION))
            put("coarse_location", granted(context, Manifest.permission.ACCESS_COARSE_LOCATION))
            // Below API 29, background location is not a separate permission, so it is reported as
            // true and activity_recognition is left out.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put("background_location", granted(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION))
                put("activity_recognition", granted(context, Manifest.permission.ACTIVITY_RECOGNITION))
            } else {
                put("background_location", true)
            }
            put("notifications", if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                granted(context, Manifest.permission.POST_NOTIFICATIONS) else true)
            // Like notifications on API 33, exact alarms are checked only from API 31, and older
            // levels report true.
            put("exact_alarm", if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                am?.canScheduleExactAlarms() == true else true)
            put("battery_optimization_ignored",
                pmWake?.isIgnoringBatteryOptimizations(context.packageName) ?: false)
            put("power_save_mode", pmWake?.isPowerSaveMode ?: false)
            put("push_token_reported", AppPrefs.isPushTokenReported(context))
        }

        // A null receiver registers nothing and returns the last sticky battery intent or null;
        // null gives a battery value of -1 and charging false.
        val battery = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val batteryPct = battery?.let {
            val level = it.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
            val scale = it.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
            // This is a truncated integer percentage: level 37 of scale 50 gives 74. A missing
            // level or a zero scale gives -1.
            if (level >= 0 && scale > 0) level * 100 / scale else -1
        } ?: -1
        // A full battery also counts as charging.
        val isCharging = battery?.let {
            val status = it.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
            status == BatteryManager.BATTERY_STATUS_CHARGING ||
                    status == BatteryManager.BATTERY_STATUS_FULL
        } ?: false

        // 事件日志
        val logs = JSONArray()
        // Reads one snapshot of the entries and turns milliseconds into whole seconds, so 1234567
        // becomes 1234.
        EventLogStore.events.value.forEach { ev ->
            logs.put(JSONObject().apply {
                put("ts", ev.timestamp / 1000)
                put("type", ev.type)
                put("detail", ev.detail)
            })
        }

        return JSONObject().apply {
            put("app_version", versionName)
            put("device_model", "${Build.BRAND} ${Build.MODEL}")
            put("os_version", "Android ${Build.VERSION.RELEASE}")
            put("sdk_level", Build.VERSION.SDK_INT)
            put("flavor", "xiaomi")
            put("monitor_mode", AppPrefs.getMonitorMode(context))
            put("perms", perms)
            put("battery", batteryPct)
            put("charging", if (isCharging) 1 else 0)
            // Reuses the flag already read into perms, so both values come from the same read.
            put("power_save", if (perms.optBoolean("power_save_mode")) 1 else 0)
            put("next_heartbeat_at", AppPrefs.getNextHeartbeatAt(context))
            put("next_watchdog_at", AppPrefs.getNextWatchdogAt(context))
            put("last_ui_heartbeat_at", AppPrefs.getLastHeartbeat(context))
            put("authorized_cached", AppPrefs.isAuthorized(context))
            put("logs", logs)
        }
    }

    private fun granted(context: Context, permission: String): Boolean {
        return context.checkSelfPermission(permission) ==
                PackageManager.PERMISSION_GRANTED
    }

    /**
    * 采集诊断并上报
    */
   fun collectAndReport(context: Context, trigger: String) {
       val deviceUid = AppPrefs.getDeviceUID(context)
       val token = AppPrefs.getDeviceToken(context)
       // Without both credentials, nothing is collected and no event is recorded, only a Logcat
       // warning.
       if (deviceUid.isNullOrEmpty() || token.isNullOrEmpty()) {
           Log.w(TAG, "设备未注册，跳过诊断上报")
           return
       }

       try {
           // Collecting before the trigger event is added keeps that event out of this body's
           // logs.
           val body = collect(context)
           EventLogStore.add("DIAG", "远程诊断触发（$trigger），采集上报中")
           val ok = ApiClient(context).reportDiag(deviceUid, token, body)
           if (ok) {
               // length() counts only top-level keys, so a full body reports 15 no matter how many
               // log entries it carries.
               EventLogStore.add("DIAG", "诊断包上报成功（${body.length()} 字段）")
           } else {
               EventLogStore.add("DIAG", "诊断包上报失败，等待下次触发重试")
           }
       } catch (e: Exception) {
           // Failures in collection or upload are logged and swallowed, and the caller never sees
           // them.
           Log.e(TAG, "诊断采集异常: ${e.message}", e)
           EventLogStore.add("DIAG", "诊断采集异常: ${e.message}")
       }
   }

    private const val TAG = "DiagCollector"
}
