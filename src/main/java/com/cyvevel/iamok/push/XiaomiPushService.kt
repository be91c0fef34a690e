/*
 * Handles Xiaomi push callbacks: a registration result saves the push token and tries to send it
 * to the backend, and a pass-through message is parsed as JSON whose "action" selects either a
 * wakeup (start MonitorService plus an activity report) or a diagnostics collection. State is
 * shared through AppPrefs: the device UID and token gate every backend call, and the tokenReported
 * flag records whether the push token still needs sending. Every network call runs on its own new
 * Thread, so the callbacks return without waiting, and failures are only logged.
 */
package com.cyvevel.iamok.push

import android.content.Context
import android.content.Intent
import android.util.Log
import com.xiaomi.mipush.sdk.MiPushCommandMessage
import com.xiaomi.mipush.sdk.MiPushMessage
import com.xiaomi.mipush.sdk.PushMessageReceiver
import com.cyvevel.iamok.ApiClient
import com.cyvevel.iamok.AppPrefs
import com.cyvevel.iamok.DiagCollector
import com.cyvevel.iamok.EventLogStore
import com.cyvevel.iamok.MonitorService
import com.cyvevel.iamok.StepSnapshotHelper
import org.json.JSONObject

/**
 * 小米推送服务，继承 PushMessageReceiver
 */
class XiaomiPushService : PushMessageReceiver() {

    companion object {
        private const val TAG = "XiaomiPush"

        /**
         * 上报推送 token 到后端
         */
        fun reportTokenToServer(context: Context, token: String) {
            val uid   = AppPrefs.getDeviceUID(context)
            val atok  = AppPrefs.getDeviceToken(context)
            // Returning here leaves the tokenReported flag as it was, so a token saved before
            // device registration stays marked as not yet reported.
            if (uid.isNullOrEmpty() || atok.isNullOrEmpty()) {
                // 设备还未注册，跳过上报
                Log.i(TAG, "设备未注册，跳过 token 上报（待注册后再报）")
                return
            }
            // The request runs on a new thread and the method returns at once; the result only
            // changes the flag and the logs.
            Thread {
                try {
                    val ok = ApiClient(context).reportPushToken(uid, atok, "xiaomi", token)
                    if (ok) {
                        // The flag becomes true only on success; a false result or an exception
                        // leaves it false.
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

    override fun onReceiveRegisterResult(context: Context, message: MiPushCommandMessage) {
        super.onReceiveRegisterResult(context, message)
        // commandArguments 里才有 token
        val token = message.commandArguments?.firstOrNull()
        Log.i(TAG, "小米推送 token: $token")
        if (!token.isNullOrEmpty()) {
            EventLogStore.add("PUSH", "小米推送注册成功")
            // 持久化 token
            AppPrefs.setPushToken(context, token)
            AppPrefs.setPushProvider(context, "xiaomi")
            // 有 token 才标记未上报
            AppPrefs.setPushTokenReported(context, false)
            // 尝试立即上报（未注册则直接跳过，不改 tokenReported 标记）
            reportTokenToServer(context, token)
        } else {
            Log.w(TAG, "token 为空，跳过上报")
            EventLogStore.add("PUSH", "小米推送注册失败（无 token）: command=${message.command} args=${message.commandArguments}")
        }
    }

    override fun onReceivePassThroughMessage(context: Context, message: MiPushMessage) {
        super.onReceivePassThroughMessage(context, message)
        Log.i(TAG, "收到小米透传消息: ${message.content}")

        val content = message.content
        if (content.isNullOrEmpty()) {
            Log.w(TAG, "透传消息为空，忽略")
            return
        }

        try {
            // Content that is not a JSON object throws here and is only logged by the catch below;
            // a missing "action" becomes "" and is ignored.
            val json   = JSONObject(content)
            val action = json.optString("action", "")

            when (action) {
                "wakeup" -> {
                    Log.i(TAG, "收到 wakeup 指令，拉起 MonitorService")
                    startMonitorService(context)
                    reportWakeupImmediately(context)
                }
                "diag" -> {
                    Log.i(TAG, "收到 diag 指令，立即采集诊断包")
                    // Collection runs on its own thread, off the receiver callback.
                    Thread { DiagCollector.collectAndReport(context, "push") }.start()
                }
                else -> Log.i(TAG, "未识别的 action: $action，忽略")
            }
        } catch (e: Exception) {
            Log.e(TAG, "解析消息失败: ${e.message}", e)
        }
    }

    // ── 内部工具 ──────────────────────────────────────────────

    private fun startMonitorService(context: Context) {
        val intent = Intent(context, MonitorService::class.java).apply {
            action = "com.cyvevel.iamok.START_MONITOR"
        }
        context.startForegroundService(intent)
    }

    /**
     * 推送指令立即触发 WAKEUP 上报（App 被杀时推送路径的快速上报）
     * 同时做"推送指令期间步数差检测"：步数比上次快照多了就说明用户在用手机
     */
    private fun reportWakeupImmediately(context: Context) {
        val uid   = AppPrefs.getDeviceUID(context)
        val token = AppPrefs.getDeviceToken(context)
        // These are the device credentials from registration, not the push token.
        if (uid.isNullOrEmpty() || token.isNullOrEmpty()) {
            Log.w(TAG, "设备未注册，跳过 WAKEUP 上报")
            return
        }

        // 读一次步数，判断是否有新增 → 有则额外上报 STEP
        StepSnapshotHelper.readOnce(context, { currentSteps, previousSteps ->
            // 先报 WAKEUP
            reportToServer(context, uid, token, "WAKEUP", currentSteps)

            // 有新步数 → App 在用
            if (previousSteps >= 0 && currentSteps > previousSteps) {
                // Example: previous 1200 and current 1350 give a delta of 150, so WAKEUP and then
                // STEP are both sent with 1350. Each goes on its own thread, so their arrival
                // order is not fixed. A negative previous value skips the comparison.
                val delta = currentSteps - previousSteps
                Log.i(TAG, "App 死亡期间新增 $delta 步，用户在用手机")
                EventLogStore.add("WAKEUP", "App 死亡期间新增 $delta 步，用户在活动")
                reportToServer(context, uid, token, "STEP", currentSteps)
            } else {
                EventLogStore.add("WAKEUP", "推送拉起上报成功，步数无变化")
            }
        }, {
            // On the timeout path only a WAKEUP is sent, with the cached step count, because there
            // is no new count to compare.
            Log.w(TAG, "步数快照读取超时，用本地缓存值上报")
            val fallback = AppPrefs.getLastStepCount(context)
            reportToServer(context, uid, token, "WAKEUP", fallback)
            EventLogStore.add("WAKEUP", "推送拉起上报成功（步数快照超时）")
        })
    }

    private fun reportToServer(context: Context, uid: String, token: String,
                               actType: String, stepCount: Long) {
        // There is no retry; an exception is logged and the report is dropped.
        Thread {
            try {
                val result = ApiClient(context).reportActivity(
                    deviceUID     = uid,
                    deviceToken   = token,
                    activityType  = actType,
                    stepCount     = stepCount
                )
                Log.i(TAG, "$actType 上报: ${if (result.success) "成功" else "失败"} steps=$stepCount")
                // When the server asks for diagnostics, collection runs on this same worker thread
                // after the report.
                if (result.diagRequested) DiagCollector.collectAndReport(context, "push")
            } catch (e: Exception) {
                Log.e(TAG, "$actType 上报异常: ${e.message}", e)
            }
        }.start()
    }
}
