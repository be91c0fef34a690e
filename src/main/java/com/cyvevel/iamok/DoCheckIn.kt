package com.cyvevel.iamok

import android.content.Context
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
    // The Android ID is read up front because it is needed only if re-registration is triggered.
    val androidId = AppPrefs.getAndroidId(context)
    val apiClient = ApiClient(context)

    val stepValue = withContext(Dispatchers.IO) { currentSteps(context) }
    EventLogStore.add("CHECKIN", "[$reason] 读取步数: $stepValue")
    // Declared var so a successful re-registration retry can replace both the result and the
    // message.
    var (success, message) = withContext(Dispatchers.IO) {
        sendCheckin(apiClient, deviceUID, deviceToken, stepValue)
    }

    // 401/404 设备不存在 → 自动重新注册，然后再签到
    if (!success && (message.contains("404") || message.contains("不存在") || message.contains("401"))) {
        EventLogStore.add("CHECKIN", "鉴权失效，自动重新注册...")
        val newReg = withContext(Dispatchers.IO) { reRegister(apiClient, androidId) }
        if (newReg == null) {
            // success stays false, so this message is what gets logged and shown in the error
            // notification.
            message = "重新注册失败，请检查网络"
        } else {
            // 更新本地存储
            val newCode = newReg.deviceCode
            // New credentials are saved before the retry, so later check-ins use them even if this
            // retry fails.
            AppPrefs.setPairingCode(context, newCode)
            AppPrefs.setDeviceUID(context, newReg.deviceUID)
            AppPrefs.setDeviceToken(context, newReg.deviceToken)
            AppPrefs.setRegistered(context, true)
            pairingCode.value = newCode
            // 注册成功后立即再签到一次（带上刚采集到的步数）
            val (ok2, msg2) = withContext(Dispatchers.IO) {
                // Reuses the step count read earlier instead of reading the steps a second time.
                registerAndCheck(apiClient, newReg, stepValue)
            }
            success = ok2
            message = msg2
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
        // Suspends the caller for 2 seconds while the Success or Error state is shown, then resets
        // it.
        delay(2000)
        checkinState.value = CheckinState.Idle
    }
    // The failure notification is shown for NFC and non-NFC triggers alike.
    if (!success) showCheckinErrorNotification(context, message)
}
