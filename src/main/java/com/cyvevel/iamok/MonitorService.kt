/*
 * A foreground service that sends heartbeats. Each onStartCommand first raises the ongoing
 * notification, then branches on the intent action. A start, a null intent or any unknown action
 * clears the report pause, marks monitoring in AppPrefs, schedules the heartbeat alarm and beats
 * once. Each beat runs on a new thread: in full mode without a pause it reads a step snapshot,
 * reports new steps with location, then sends the heartbeat and applies its result to AppPrefs.
 * The static running flag follows onCreate and onDestroy, and destruction schedules a watchdog
 * restart unless monitoring is paused.
 */
package com.cyvevel.iamok

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log

/**
 * 监测前台服务
 *
 * ── Action ───────────────────────────────────────────────────────────────────
 * START_MONITOR  启动监测：前台通知、安排心跳闹钟、立即心跳一次
 * PAUSE_REPORT   暂停活动上报（服务继续运行、继续心跳）
 * RESUME_REPORT  恢复活动上报
 * HEARTBEAT      心跳一次（全功能模式且未暂停上报时先检测步数，有新增则上报 STEP）
 */
class MonitorService : Service() {

    companion object {
        private const val TAG = "IamOK_MonitorService"
        /**
         * The action strings must match the intents that the screen, the receivers and the tests
         * send.
         */
        const val ACTION_START = "com.cyvevel.iamok.START_MONITOR"
        const val ACTION_PAUSE_REPORT = "com.cyvevel.iamok.PAUSE_REPORT"
        const val ACTION_RESUME_REPORT = "com.cyvevel.iamok.RESUME_REPORT"
        const val ACTION_HEARTBEAT = "com.cyvevel.iamok.HEARTBEAT"
        private const val CHANNEL_ID = "monitor_service"
        private const val NOTIFICATION_ID = 1001

        /**
         * Process-wide and set only in onCreate and onDestroy; the screen reads it to choose
         * between resume and start.
         */
        @Volatile
        private var running = false

        fun isServiceRunning(): Boolean = running
    }

    // PAUSE_REPORT 之后为 true，START / RESUME 时清除
    @Volatile
    private var reportPaused = false
    /**
     * Held only in memory: a new service instance starts again from empty and 0, and both are sent
     * with every heartbeat.
     */
    @Volatile
    private var lastActivityType = ""
    @Volatile
    private var lastActivityTs = 0L

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        running = true
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Every start comes through startForegroundService, so the notification goes up first.
        startForeground(NOTIFICATION_ID, buildNotification())
        when (intent?.action) {
            // Only the flag changes; the heartbeat alarm and the beats go on.
            ACTION_PAUSE_REPORT -> {
                reportPaused = true
                EventLogStore.add("SERVICE", "活动上报已暂停，服务继续心跳")
            }
            ACTION_RESUME_REPORT -> {
                reportPaused = false
                EventLogStore.add("SERVICE", "活动上报已恢复")
            }
            // A heartbeat action leaves reportPaused as it is.
            ACTION_HEARTBEAT -> beat()
            // A null intent is the system restarting the sticky service.
            else -> {
                reportPaused = false
                AppPrefs.setMonitoring(this, true)
                HeartbeatReceiver.scheduleHeartbeat(this)
                EventLogStore.add("SERVICE", "监测服务已启动")
                beat()
            }
        }
        // On a sticky restart the null intent falls into the start branch. Because reportPaused
        // lives only in memory, a pause set before the process died is not kept.
        return START_STICKY
    }

    override fun onDestroy() {
        running = false
        Log.i(TAG, "服务销毁")
        // The test expects a WATCHDOG_RESTART alarm after destroy while monitoring is not paused.
        if (!AppPrefs.isMonitorPaused(this)) WatchdogReceiver.scheduleRestart(this)
        super.onDestroy()
    }

    private fun buildNotification(): Notification {
        // Creating a channel that already exists changes nothing, so calling this on every start
        // is harmless. Low importance keeps the notification silent.
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "监测服务", NotificationManager.IMPORTANCE_LOW)
        )
        // FLAG_IMMUTABLE is required for PendingIntents on API 31 and above.
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE
        )
        return Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(getString(R.string.app_name))
            .setContentText("正在守护中，有异常会通知您的守护人")
            .setContentIntent(open)
            .setOngoing(true)
            .build()
    }

    /** 心跳一次（后台线程）：先按需上报 STEP，再心跳。 */
    private fun beat() {
        // Each beat gets its own thread and no lock, so two triggers close together run at the
        // same time.
        Thread {
            try {
                val uid = AppPrefs.getDeviceUID(this)
                val token = AppPrefs.getDeviceToken(this)
                // Without credentials the beat stops before any network call, and the last
                // heartbeat time is left unchanged.
                if (uid.isNullOrEmpty() || token.isNullOrEmpty()) {
                    Log.i(TAG, "未注册，跳过心跳")
                    return@Thread
                }
                val api = ApiClient(this)
                // Defaults to the last stored snapshot, which is sent when reports are paused, the
                // mode is not full, or no reading arrives.
                var steps = AppPrefs.getLastStepCount(this)
                var diagRequested = false
                if (!reportPaused && AppPrefs.getMonitorMode(this) == AppPrefs.MONITOR_MODE_FULL) {
                    val snapshot = StepSnapshotHelper.readBlocking(this)
                    if (snapshot != null) {
                        val (current, previous) = snapshot
                        steps = current
                        // No report when previous is -1, which means a first snapshot, or when the
                        // count did not grow. Example: previous 100, current 150 reports
                        // step_count 150 and logs "新增 50 步".
                        if (previous >= 0 && current > previous) {
                            val coords = LocationHelper.getCurrentCoords(this)
                            val address = coords?.let { LocationHelper.resolveAddress(this, it) }
                            val outcome = api.reportActivity(uid, token, "STEP", coords, current, address)
                            // Only a successful report updates the activity type and time sent
                            // with heartbeats.
                            if (outcome.success) {
                                lastActivityType = "STEP"
                                lastActivityTs = System.currentTimeMillis()
                            }
                            diagRequested = outcome.diagRequested
                            EventLogStore.add("REPORT", "新增 ${current - previous} 步，上报" +
                                    if (outcome.success) "成功" else "失败")
                        }
                    }
                }
                // coerceAtLeast(0) sends 0 instead of -1 when there has never been a snapshot.
                val hb = api.heartbeat(uid, token, lastActivityType, lastActivityTs, steps.coerceAtLeast(0L))
                handleHeartbeat(api, hb.result)
                // Either the report's answer or the heartbeat's answer can ask for diagnostics,
                // and they are collected at most once per beat.
                if (diagRequested || hb.diagRequested) DiagCollector.collectAndReport(this, "heartbeat")
                // Written for every heartbeat result, even an unauthorized or network-error one,
                // and skipped only when an exception is thrown above.
                AppPrefs.setLastHeartbeat(this, System.currentTimeMillis())
            } catch (e: Exception) {
                Log.e(TAG, "心跳异常: ${e.message}", e)
                EventLogStore.add("HEARTBEAT", "心跳异常: ${e.message}")
            }
        }.start()
    }

    /**
     * Runs on the beat's worker thread, so the re-registration below makes a blocking network call
     * there.
     */
    private fun handleHeartbeat(api: ApiClient, result: HeartbeatResult) {
        when (result) {
            HeartbeatResult.AUTHORIZED -> {
                AppPrefs.setAuthorized(this, true)
                AppPrefs.setUnauthorizedSince(this, 0L)
                EventLogStore.add("HEARTBEAT", "心跳成功，授权有效")
            }
            HeartbeatResult.UNAUTHORIZED -> {
                AppPrefs.setAuthorized(this, false)
                // Keeps the time of the first refusal.
                if (AppPrefs.getUnauthorizedSince(this) == 0L) {
                    AppPrefs.setUnauthorizedSince(this, System.currentTimeMillis())
                }
                EventLogStore.add("HEARTBEAT", "心跳返回未授权（license 到期/未关联）")
            }
            HeartbeatResult.TOKEN_INVALID -> {
                EventLogStore.add("HEARTBEAT", "Token 失效，自动重新注册...")
                // Registers again with the same Android ID; the new UID and token are used from
                // the next beat, and the screen's pairing code is not refreshed from here.
                val reg = api.register(AppPrefs.getAndroidId(this))
                if (reg == null) {
                    EventLogStore.add("REGISTER", "自动重新注册失败")
                } else {
                    AppPrefs.setPairingCode(this, reg.deviceCode)
                    AppPrefs.setDeviceUID(this, reg.deviceUID)
                    AppPrefs.setDeviceToken(this, reg.deviceToken)
                    AppPrefs.setRegistered(this, true)
                    EventLogStore.add("REGISTER", "自动重新注册成功: ${reg.deviceCode}")
                }
            }
            // A network error leaves the authorization state untouched.
            HeartbeatResult.NETWORK_ERROR -> EventLogStore.add("HEARTBEAT", "心跳网络异常，等待下次重试")
        }
    }
}
