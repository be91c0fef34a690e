/*
 * Performs one check-in from start to finish. It reads the step count on the IO dispatcher and
 * sends it with the stored credentials. If the reply text points to a missing or unauthorised
 * device, it registers again with the Android ID, saves the new credentials and retries once. The
 * outcome is logged and counted on success, then shown as an NFC dialog through the two dialog
 * states or as a temporary checkinState with vibration. A failure notification is posted on any
 * failure, and callers must run this inside a coroutine.
 */
package com.cyvevel.iamok

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.VibrationEffect
import android.os.Vibrator
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

// 执行签到的通用函数
// reason: 触发原因（为"NFC标签"时以弹窗显示结果）
suspend fun doCheckIn(
    context: Context,
    reason: String,
    deviceUID: String,
    deviceToken: String,
    pairingCode: MutableState<String>,
    nfcCheckinMessage: MutableState<String>,
    showNfcCheckinResult: MutableState<Boolean>,
    checkinState: MutableState<CheckinState>
) {
    // Read up front but used only if re-registration is needed.
    val androidId = AppPrefs.getAndroidId(context)
    val apiClient = ApiClient(context)

    // currentSteps blocks on the step sensor, so it is moved off the caller's dispatcher.
    val stepValue = withContext(Dispatchers.IO) { currentSteps(context) }
    EventLogStore.add("CHECKIN", "[$reason] 读取步数: $stepValue")
    // Declared var so the re-registration branch can replace both values with the retry's result.
    var (success, message) = withContext(Dispatchers.IO) {
        sendCheckin(apiClient, deviceUID, deviceToken, stepValue)
    }

    // 401/404 设备不存在 → 自动重新注册，然后再签到
    if (!success && (message.contains("404") || message.contains("不存在") || message.contains("401"))) {
        EventLogStore.add("CHECKIN", "鉴权失效，自动重新注册...")
        val newReg = withContext(Dispatchers.IO) { reRegister(apiClient, androidId) }
        if (newReg == null) {
            // success stays false here, so the failure log, dialog and notification all carry this
            // network message.
            message = "重新注册失败，请检查网络"
        } else {
            // 更新本地存储
            val newCode = newReg.deviceCode
            // New credentials are persisted before the retry, so they are kept even if the retry
            // itself fails.
            AppPrefs.setPairingCode(context, newCode)
            AppPrefs.setDeviceUID(context, newReg.deviceUID)
            AppPrefs.setDeviceToken(context, newReg.deviceToken)
            AppPrefs.setRegistered(context, true)
            pairingCode.value = newCode
            // 注册成功后立即再签到一次（带上刚采集到的步数）
            val (ok2, msg2) = withContext(Dispatchers.IO) {
                // The retry sends the stepValue read earlier instead of reading the sensor again,
                // so both attempts report the same count.
                registerAndCheck(apiClient, newReg, stepValue)
            }
            success = ok2
            message = msg2
            // Logged whatever the retry's outcome, because registration itself succeeded by this
            // point.
            EventLogStore.add("REGISTER", "自动重新注册成功: $newCode")
        }
    }

    // 记录签到次数
    if (success) AppPrefs.incrementCheckinCount(context)

    // 统一写入事件日志
    val status = if (success) message else "签到失败: $message"
    EventLogStore.add("CHECKIN", "[$reason] $status")

    // 显示结果
    if (reason == "NFC标签") {
        nfcCheckinMessage.value = if (success) "签到成功，预警已重置" else "签到失败: $message"
        showNfcCheckinResult.value = true
    } else {
        checkinState.value = if (success) CheckinState.Success else CheckinState.Error
        vibrate(context, !success)
        // Keeps Success/Error visible for two seconds; the caller's coroutine stays suspended for
        // that time before the state returns to Idle.
        delay(2000)
        checkinState.value = CheckinState.Idle
    }
    // Runs on both the NFC and non-NFC paths, so an NFC failure gets both the dialog and a
    // notification.
    if (!success) showCheckinErrorNotification(context, message)
}

// 读取当前步数（阻塞，需在 IO 线程调用）：传感器读不到时用上次保存的步数，从未保存过为 0
internal fun currentSteps(context: Context): Long =
    (StepSnapshotHelper.readBlocking(context)?.first ?: AppPrefs.getLastStepCount(context)).coerceAtLeast(0L)

internal fun sendCheckin(apiClient: ApiClient, deviceUID: String, deviceToken: String, steps: Long): Pair<Boolean, String> =
    apiClient.manualCheckIn(deviceUID, deviceToken, steps)

internal fun reRegister(apiClient: ApiClient, androidId: String): ApiClient.RegisterResult? =
    apiClient.register(androidId)

// 用新注册的凭据签到
internal fun registerAndCheck(apiClient: ApiClient, reg: ApiClient.RegisterResult, steps: Long): Pair<Boolean, String> =
    apiClient.manualCheckIn(reg.deviceUID, reg.deviceToken, steps)

// 成功短振一次；失败振三下
internal fun vibrate(context: Context, isError: Boolean) {
    // Devices without a vibrator service skip vibration silently.
    val vibrator = context.getSystemService(Vibrator::class.java) ?: return
    val effect = if (isError) {
        // No initial delay, then three 150 ms pulses separated by 100 ms pauses; -1 plays the
        // pattern once without repeating.
        VibrationEffect.createWaveform(longArrayOf(0, 150, 100, 150, 100, 150), -1)
    } else {
        VibrationEffect.createOneShot(120, VibrationEffect.DEFAULT_AMPLITUDE)
    }
    vibrator.vibrate(effect)
}

// 签到失败通知（独立通知渠道）
internal fun showCheckinErrorNotification(context: Context, message: String) {
    val nm = context.getSystemService(NotificationManager::class.java) ?: return
    // Calling this on every failure is allowed, because creating a channel whose ID already exists
    // does not add a second channel.
    nm.createNotificationChannel(
        NotificationChannel("checkin_error", "签到失败提醒", NotificationManager.IMPORTANCE_HIGH)
    )
    val notification = Notification.Builder(context, "checkin_error")
        .setSmallIcon(R.mipmap.ic_launcher)
        .setContentTitle("签到失败")
        .setContentText(message)
        .setAutoCancel(true)
        .build()
    // The fixed ID means a newer failure notification replaces the previous one instead of
    // stacking.
    nm.notify(2001, notification)
}
