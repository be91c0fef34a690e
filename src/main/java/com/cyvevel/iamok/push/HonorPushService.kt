/*
 * Receives Honor push callbacks: token refreshes and pass-through data messages. A new token is
 * saved to AppPrefs with its reported flag cleared, then sent to the backend on a background
 * thread that sets the flag again on success. A data message is parsed as JSON and dispatched on
 * its action field. "wakeup" starts MonitorService and reports current activity; "diag" collects a
 * diagnostics bundle. All network calls run on newly created threads, so neither callback waits
 * for the server.
 */
package com.cyvevel.iamok.push

import android.content.Context
import android.content.Intent
import android.util.Log

import com.hihonor.push.sdk.HonorMessageService
import com.hihonor.push.sdk.HonorPushDataMsg
import com.cyvevel.iamok.ApiClient
import com.cyvevel.iamok.AppPrefs
import com.cyvevel.iamok.DiagCollector
import com.cyvevel.iamok.EventLogStore
import com.cyvevel.iamok.MonitorService
import com.cyvevel.iamok.StepSnapshotHelper

import org.json.JSONObject

/**
 * 荣耀推送消息服务
 *
 * 接收荣耀推送透传消息，解析 action 指令：
 * - wakeup：拉起 MonitorService，立即上报活动
 * - diag：立即采集诊断包并上报后端
 *
 * 同时处理 onNewToken 回调，更新 token 并上报后端。
 * 网络上报均在新建的 Thread 中进行。
 */
class HonorPushService : HonorMessageService() {

    companion object {
        private const val TAG = "HonorPush"

        /**
         * 设备已注册时，在后台线程把推送 token 上报后端，成功后标记已上报。
         */
        fun reportTokenToServer(context: Context, token: String) {
            // The registration check runs on the caller's thread before any thread starts. No
            // retry is scheduled, so the token waits for a later call such as reportCachedToken.
            val uid = AppPrefs.getDeviceUID(context)
            val tk = AppPrefs.getDeviceToken(context)
            if (uid.isNullOrEmpty() || tk.isNullOrEmpty()) {
                Log.i(TAG, "设备未注册，跳过 token 上报（待注册后再报）")
                return
            }
            // Every call starts its own thread, so overlapping calls may each send the token. The
            // flag is set true only when the server accepts; a failure leaves it unchanged.
            Thread {
                try {
                    val client = ApiClient(context)
                    val ok = client.reportPushToken(uid, tk, "honor", token)
                    if (ok) {
                        AppPrefs.setPushTokenReported(context, true)
                        Log.i(TAG, "推送 token 已上报后端")
                        EventLogStore.add("PUSH", "推送 token 已上报后端")
                    } else {
                        Log.w(TAG, "推送 token 上报失败")
                        EventLogStore.add("PUSH", "推送 token 上报失败")
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "上报 token 异常: ${e.message}", e)
                    EventLogStore.add("PUSH", "上报 token 异常: ${e.message}")
                }
            }.start()
        }
    }

    /**
     * The reported flag is cleared before sending. If the report fails, initialize's re-send
     * branch skips this token and only reportCachedToken will send it again.
     */
    override fun onNewToken(token: String?) {
        super.onNewToken(token)
        Log.i(TAG, "荣耀推送 token: $token")
        if (token.isNullOrEmpty()) {
            Log.w(TAG, "token 为空，跳过上报")
            EventLogStore.add("PUSH", "荣耀 onNewToken token 为空")
            return
        }
        EventLogStore.add("PUSH", "荣耀推送 token 获取成功")
        // 先本地存储，再上报后端
        AppPrefs.setPushToken(this, token)
        AppPrefs.setPushProvider(this, "honor")
        AppPrefs.setPushTokenReported(this, false)
        reportTokenToServer(this, token)
    }

    override fun onMessageReceived(message: HonorPushDataMsg?) {
        super.onMessageReceived(message)
        Log.i(TAG, "收到荣耀透传消息: ${message?.data}")

        val dataStr = message?.data
        if (dataStr.isNullOrEmpty()) {
            Log.w(TAG, "透传消息为空，忽略")
            return
        }

        try {
            // Malformed JSON lands in the catch below and is only logged. A missing action becomes
            // "" and falls into the ignore branch. For example, {"action":"wakeup"} starts the
            // service and reports.
            val json = JSONObject(dataStr)
            val action = json.optString("action", "")
            when (action) {
                "wakeup" -> {
                    Log.i(TAG, "收到 wakeup 指令，拉起 MonitorService")
                    startMonitorService()
                    reportWakeupImmediately()
                }
                "diag" -> {
                    Log.i(TAG, "收到 diag 指令，立即采集诊断包")
                    Thread {
                        DiagCollector.collectAndReport(
                            this@HonorPushService, "push"
                        )
                    }.start()
                }
                else -> {
                    Log.i(TAG, "未识别的 action: $action，忽略")
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "解析消息失败: ${e.message}", e)
        }
    }

    private fun startMonitorService() {
        val intent = Intent(this, MonitorService::class.java).apply {
            action = "com.cyvevel.iamok.START_MONITOR"
        }
        // Android requires a service started this way to call startForeground soon after it
        // starts.
        startForegroundService(intent)
    }

    /**
     * 读取一次步数快照后上报 WAKEUP；步数较基线有增长时追加 STEP 上报，
     * 快照读取超时则用本地缓存步数上报。
     */
    private fun reportWakeupImmediately() {
        val uid = AppPrefs.getDeviceUID(this)
        val tk = AppPrefs.getDeviceToken(this)
        if (uid.isNullOrEmpty() || tk.isNullOrEmpty()) {
            Log.w(TAG, "设备未注册，跳过 WAKEUP 上报")
            return
        }
        // The first lambda receives the snapshot's current and baseline step counts; the second
        // runs when the snapshot read times out and reports the locally cached step count instead.
        StepSnapshotHelper.readOnce(this, { current, baseline ->
            reportToServer(uid, tk, "WAKEUP", current)
            // A negative baseline means there is nothing to compare against, so only WAKEUP is
            // sent. With baseline 1000 and current 1250, WAKEUP and then STEP are both sent with
            // 1250, and 250 new steps are logged.
            if (baseline >= 0 && current > baseline) {
                val increased = current - baseline
                Log.i(TAG, "App 死亡期间新增 $increased 步，用户在用手机")
                EventLogStore.add("WAKEUP", "App 死亡期间新增 $increased 步，用户在活动")
                reportToServer(uid, tk, "STEP", current)
            } else {
                // This is written once the report thread has started, so it reflects dispatch, not
                // the server's answer.
                EventLogStore.add("WAKEUP", "推送拉起上报成功，步数无变化")
            }
        }, {
            Log.w(TAG, "步数快照读取超时，用本地缓存值上报")
            reportToServer(uid, tk, "WAKEUP", AppPrefs.getLastStepCount(this))
            EventLogStore.add("WAKEUP", "推送拉起上报成功（步数快照超时）")
        })
    }

    /**
     * The outcome is only logged. If the server sets diagRequested, diagnostics are collected on
     * this same background thread.
     */
    private fun reportToServer(uid: String, tk: String, activityType: String, stepCount: Long) {
        Thread {
            try {
                val client = ApiClient(this)
                val outcome = client.reportActivity(uid, tk, activityType, stepCount = stepCount)
                Log.i(TAG, "$activityType 上报: ${if (outcome.success) "成功" else "失败"} steps=$stepCount")
                if (outcome.diagRequested) {
                    DiagCollector.collectAndReport(this, "push")
                }
            } catch (e: Exception) {
                Log.e(TAG, "$activityType 上报异常: ${e.message}", e)
            }
        }.start()
    }
}
