/*
 * Gates the app's Compose UI behind privacy consent, then shows MonitorScreen with callbacks that
 * send start, pause and resume actions to MonitorService. onCreate reads preference flags and live
 * permission state to decide which setup-guidance dialogs to show, initializes logging and push,
 * and may auto-start monitoring. The dialog flags are Compose state fields, so changing them from
 * callbacks or onResume recomposes the screen. NFC check-in intents, from launch or onNewIntent,
 * push a signal into a conflated channel that the screen receives.
 */
package com.cyvevel.iamok

import android.Manifest
import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.cyvevel.iamok.push.PushProviderFactory
import kotlinx.coroutines.channels.Channel

class MainActivity : ComponentActivity() {
    /**
     * Read inside setContent, so assigning value from any callback or from onResume redraws
     * MonitorScreen with the new dialog visibility.
     */
    internal val showAutoStartDialog = mutableStateOf(false)
    internal val showExactAlarmDialog = mutableStateOf(false)
    internal val showBgLocationDialog = mutableStateOf(false)

    // Signal for NFC-triggered check-in
    internal val nfcCheckinTrigger = Channel<Unit>(Channel.CONFLATED)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before the later steps in this method that call EventLogStore.add, such as
        // handleNfcIntent and tryAutoStartMonitorService.
        EventLogStore.init(this)
        val prefs = getSharedPreferences("iamok_prefs", Context.MODE_PRIVATE)
        // The auto-start guide shows on every creation until its dismiss callback stores
        // auto_start_guided as true.
        if (!prefs.getBoolean("auto_start_guided", false)) {
            showAutoStartDialog.value = true
        }
        // The exact-alarm guide also needs the permission to be missing right now, so a user who
        // already granted it never sees it.
        if (needsExactAlarmGuide() && !prefs.getBoolean("exact_alarm_guided", false)) {
            showExactAlarmDialog.value = true
        }
        // No preference flag here: the guide reappears on each creation while background location
        // is still denied.
        if (needsBgLocationGuide()) {
            showBgLocationDialog.value = true
        }
        // Initialize push provider
        PushProviderFactory.init(this)

        // Check if this launch was NFC-triggered
        handleNfcIntent(intent)

        // Auto-start monitor service if already paired and in full mode
        tryAutoStartMonitorService()
        WatchdogReceiver.scheduleWatchdog(this)
        setContent {
            IamOkTheme {
                // Consent is read once into remembered state. Agreeing persists it and flips the
                // state, so the main screen composes without a restart. Declining calls
                // finishAffinity to close the task.
                val privacyAgreed = remember { mutableStateOf(AppPrefs.hasAgreedPrivacy(this)) }
                if (!privacyAgreed.value) {
                    PrivacyPolicyDialog(
                        onAgree = {
                            AppPrefs.setPrivacyAgreed(this, true)
                            privacyAgreed.value = true
                        },
                        onDecline = { finishAffinity() }
                    )
                } else {
                    Surface(
                        modifier = Modifier.fillMaxSize(),
                        color = MaterialTheme.colorScheme.background
                    ) {
                        MonitorScreen(
                            onStartMonitor = { startMonitorService() },
                            onStopMonitor = { stopMonitorService() },
                            onResumeMonitor = { resumeMonitorService() },
                            onOpenAutoStartSetting = { openAutoStartSetting() },
                            showAutoStartDialog = showAutoStartDialog.value,
                            onDismissAutoStartDialog = {
                                prefs.edit().putBoolean("auto_start_guided", true).apply()
                                showAutoStartDialog.value = false
                            },
                            showExactAlarmDialog = showExactAlarmDialog.value,
                            onOpenExactAlarmSetting = { openExactAlarmSetting() },
                            onDismissExactAlarmDialog = {
                                showExactAlarmDialog.value = false
                                prefs.edit().putBoolean("exact_alarm_guided", true).apply()
                            },
                            showBgLocationDialog = showBgLocationDialog.value,
                            onOpenBgLocationSetting = { openBgLocationSetting() },
                            onDismissBgLocationDialog = { showBgLocationDialog.value = false },
                            nfcCheckinTrigger = nfcCheckinTrigger
                        )
                    }
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent, so later reads of intent see this NFC launch rather than the
        // original one.
        setIntent(intent)
        handleNfcIntent(intent)
    }

    private fun handleNfcIntent(intent: Intent) {
        // Only tags that NfcHelper accepts raise a signal. Other intents are ignored silently.
        if (NfcHelper.isCheckinTag(intent)) {
            // Send signal to UI to perform check-in immediately
            nfcCheckinTrigger.trySend(Unit)
            EventLogStore.add("NFC", "识别到专属签到标签，开始签到")
        }
    }

    internal fun startMonitorService() {
        val intent = Intent(this, MonitorService::class.java).apply {
            action = "com.cyvevel.iamok.START_MONITOR"
        }
        // Starting uses startForegroundService, while pause and resume below use plain
        // startService.
        startForegroundService(intent)
    }

    override fun onResume() {
        super.onResume()
        // Runs when the user returns, for example from the settings screen. If exact alarms are
        // now allowed, the dialog closes and the heartbeat and watchdog alarms are rescheduled.
        if (showExactAlarmDialog.value && !needsExactAlarmGuide()) {
            showExactAlarmDialog.value = false
            HeartbeatReceiver.scheduleHeartbeat(this)
            WatchdogReceiver.scheduleWatchdog(this)
            EventLogStore.add("PERMISSION", "精确闹钟已开启，心跳已用精确闹钟重排")
        }
        // Checked only while the dialog is visible, so the log entry is written once per grant.
        if (showBgLocationDialog.value && !needsBgLocationGuide()) {
            showBgLocationDialog.value = false
            EventLogStore.add("PERMISSION", "后台位置已开启（始终允许），后台定位已可用")
        }
    }

    private fun needsBgLocationGuide(): Boolean {
        // Example: on API 29 with foreground location granted and background denied, this returns
        // true. Below Q, or with no foreground location, the guide is skipped.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return false
        if (!LocationHelper.hasLocationPermission(this)) return false
        return checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED
    }

    internal fun openBgLocationSetting() {
        try {
            val intent = Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                // The package is hardcoded rather than taken from packageName.
                data = Uri.parse("package:com.cyvevel.iamok")
            }
            startActivity(intent)
        } catch (_: Exception) {}
    }

    private fun needsExactAlarmGuide(): Boolean {
        // canScheduleExactAlarms exists only from API 31, so older devices never need this guide.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return false
        val amgr = getSystemService(Context.ALARM_SERVICE) as AlarmManager
        return !amgr.canScheduleExactAlarms()
    }

    internal fun openExactAlarmSetting() {
        try {
            // Tries the dedicated exact-alarm screen first. If it can't be opened, it falls back
            // to app details, and a second failure is dropped.
            val intent = Intent(android.provider.Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM)
            startActivity(intent)
        } catch (_: Exception) {
            try {
                val intent = Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                    data = Uri.parse("package:com.cyvevel.iamok")
                }
                startActivity(intent)
            } catch (_: Exception) {}
        }
    }

    private fun tryAutoStartMonitorService() {
        try {
            val uid = AppPrefs.getDeviceUID(this)
            // Monitoring starts automatically only if the device has a non-empty UID, the mode is
            // full, and the service isn't already running. Each check returns early in that order.
            if (uid.isNullOrEmpty()) return
            val mode = AppPrefs.getMonitorMode(this)
            if (mode != AppPrefs.MONITOR_MODE_FULL) return
            if (MonitorService.isServiceRunning()) return
            startMonitorService()
            EventLogStore.add("SERVICE", "onCreate 自动启动监测服务")
        } catch (e: Exception) {
            EventLogStore.add("SERVICE", "自动启动失败: ${e.message}")
        }
    }

    internal fun stopMonitorService() {
        // Pause reporting only
        val intent = Intent(this, MonitorService::class.java).apply {
            action = "com.cyvevel.iamok.PAUSE_REPORT"
        }
        startService(intent)
    }

    internal fun resumeMonitorService() {
        val intent = Intent(this, MonitorService::class.java).apply {
            // Sends the resume action to the running service, reversing PAUSE_REPORT.
            action = "com.cyvevel.iamok.RESUME_REPORT"
        }
        startService(intent)
    }

    internal fun openAutoStartSetting() {
        // Tries the ROM-specific auto-start screen from RomUtils, then the generic app details
        // screen. If both fail, nothing happens.
        val intent = RomUtils.getAutoStartSettingIntent(this)
        try {
            startActivity(intent)
        } catch (_: Exception) {
            val generalIntent = Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                data = Uri.parse("package:com.cyvevel.iamok")
            }
            try {
                startActivity(generalIntent)
            } catch (_: Exception) {}
        }
    }
}
