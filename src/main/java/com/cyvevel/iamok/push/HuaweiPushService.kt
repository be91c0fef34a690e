/*
 * Receives HMS callbacks for this app. onNewToken caches a new token and uploads it through the
 * companion reportTokenToServer, which HuaweiPushProvider also calls. onMessageReceived parses the
 * message data as JSON and dispatches on its action field. "wakeup" starts MonitorService and
 * reports a WAKEUP activity, followed by a STEP activity when the step count has grown. "diag"
 * runs DiagCollector. Every network call runs on its own newly started thread, and reports are
 * sent only when both deviceUID and deviceToken are stored.
 */
package com.cyvevel.iamok.push

import android.content.Context
import android.content.Intent
import android.util.Log
import com.huawei.hms.push.HmsMessageService
import com.huawei.hms.push.RemoteMessage
import com.cyvevel.iamok.ApiClient
import com.cyvevel.iamok.AppPrefs
import com.cyvevel.iamok.DiagCollector
import com.cyvevel.iamok.EventLogStore
import com.cyvevel.iamok.MonitorService
import com.cyvevel.iamok.StepSnapshotHelper
import org.json.JSONObject

/**
 * 华为推送消息接收服务。
 *
 * <p>继承华为 HMS SDK 的 {@link HmsMessageService}，处理 token 变化与透传消息。
 * 透传消息解析为 JSON，支持 action 字段区分指令类型：</p>
 * <ul>
 *     <li>{@code action=wakeup} — 拉起 MonitorService + 立即上报一次 WAKEUP</li>
 *     <li>{@code action=diag}   — 诊断指令，立即采集完整诊断包上报</li>
 * </ul>
 */
class HuaweiPushService : HmsMessageService() {

    companion object {

        private const val TAG = "HuaweiPush"

        /** 上报推送 token 到后端。 */
        fun reportTokenToServer(context: Context, token: String) {
            // The registration check runs on the caller's thread before any thread starts.
            // Skipping leaves the reported flag unchanged, so a later initialize or
            // reportCachedToken can retry.
            val uid = AppPrefs.getDeviceUID(context)
            val tok = AppPrefs.getDeviceToken(context)
            if (uid.isNullOrEmpty() || tok.isNullOrEmpty()) {
                Log.i(TAG, "设备未注册，跳过 token 上报（待注册后再报）")
                return
            }
            Thread {
                try {
                    // The flag is set only when reportPushToken returns true; a false result or an
                    // exception leaves it as it was.
                    val ok = ApiClient(context).reportPushToken(uid, tok, "huawei", token)
                    if (ok) {
                        AppPrefs.setPushTokenReported(context, true)
                        Log.i(TAG, "推送 token 已上报后端")
                        EventLogStore.add("PUSH", "推送 token 已上报后端")
                    } else {
                        Log.w(TAG, "推送 token 上报失败")
                        EventLogStore.add("PUSH", "推送 token 上报失败")
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "上报 token 异常: " + e.message, e)
                    EventLogStore.add("PUSH", "上报 token 异常: " + e.message)
                }
            }.start()
        }
    }

    /**
     * HMS SDK token 刷新回调。
     * SDK 在 token 首次获取或刷新时调用此方法。
     */
    override fun onNewToken(token: String?) {
        super.onNewToken(token)
        Log.i(TAG, "华为推送 token: " + token?.take(20) + "...")
        // A null or empty token is ignored, and the previously cached token stays in AppPrefs.
        if (token.isNullOrEmpty()) {
            Log.w(TAG, "token 为空，跳过上报")
            return
        }

        // This follows the same order as HuaweiPushProvider.initialize: store the token and
        // provider, clear the reported flag, then upload.
        AppPrefs.setPushToken(this, token)
        AppPrefs.setPushProvider(this, "huawei")
        AppPrefs.setPushTokenReported(this, false)
        reportTokenToServer(this, token)
    }

    /**
     * 收到透传消息。
     *
     * <p>透传格式为 JSON，关键字段 {@code action} 区分指令：</p>
     * <ul>
     *     <li>{@code "wakeup"} — (1) 启动 MonitorService 恢复监控；(2) 立即上报 WAKEUP
     *         类型确认心跳。</li>
     *     <li>{@code "diag"} — 服务端触发诊断采集，立即收集本地诊断数据并上报。</li>
     * </ul>
     */
    override fun onMessageReceived(message: RemoteMessage?) {
        super.onMessageReceived(message)
        Log.i(TAG, "收到华为透传消息: " + message?.data)
        val data = message?.data
        // A null message and empty data are both ignored before parsing.
        if (data.isNullOrEmpty()) {
            Log.w(TAG, "透传消息为空，忽略")
            return
        }

        try {
            // Data that is not JSON throws here and is caught below. A missing action becomes ""
            // and falls into the else branch.
            val json = JSONObject(data)
            val action = json.optString("action", "")

            when (action) {
                "wakeup" -> {
                    Log.i(TAG, "收到 wakeup 指令，拉起 MonitorService")
                    startMonitorService()
                    reportWakeupImmediately()
                }
                "diag" -> {
                    Log.i(TAG, "收到 diag 指令，立即采集诊断包")
                    // Diagnostic collection runs on a new thread, not on the thread that delivered
                    // the message.
                    Thread {
                        DiagCollector.collectAndReport(this, "push")
                    }.start()
                }
                else -> {
                    Log.i(TAG, "未识别的 action: $action，忽略")
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "解析消息失败: " + e.message, e)
        }
    }

    /** 启动 MonitorService。 */
    private fun startMonitorService() {
        val intent = Intent(this, MonitorService::class.java)
        intent.action = "com.cyvevel.iamok.START_MONITOR"
        // The action string set above is the only extra carried by this intent.
        startForegroundService(intent)
    }

    /**
     * 立即上报一次 WAKEUP（不等待 MonitorService 的周期上报）。
     * 走 StepSnapshotHelper 异步读取步数快照，超时降级用 lastStepCount。
     * 若快照步数比上次记录的步数多，在 WAKEUP 之后额外上报一次 STEP，
     * 填补后端时间线中的活动区间。
     * 仅当设备已注册（deviceUID + deviceToken 存在）时才上报，未注册直接跳过。
     */
    private fun reportWakeupImmediately() {
        val uid = AppPrefs.getDeviceUID(this)
        val tok = AppPrefs.getDeviceToken(this)
        if (uid.isNullOrEmpty() || tok.isNullOrEmpty()) {
            Log.w(TAG, "设备未注册，跳过 WAKEUP 上报")
            return
        }
        // There are two callbacks: one with the current and previous step counts, and one for
        // timeout. For example, previous 1200 and current 1500 sends WAKEUP with 1500, logs a
        // delta of 300, then sends STEP with 1500. A negative previous, or a current not above
        // previous, sends only WAKEUP.
        StepSnapshotHelper.readOnce(this, { current, previous ->
            reportToServer(uid, tok, "WAKEUP", current)
            if (previous >= 0 && current > previous) {
                val delta = current - previous
                Log.i(TAG, "App 死亡期间新增 $delta 步，用户在用手机")
                EventLogStore.add("WAKEUP", "App 死亡期间新增 $delta 步，用户在活动")
                reportToServer(uid, tok, "STEP", current)
            } else {
                EventLogStore.add("WAKEUP", "推送拉起上报成功，步数无变化")
            }
        }, {
            Log.w(TAG, "步数快照读取超时，用本地缓存值上报")
            // On timeout only WAKEUP is sent, using the last stored step count, and no STEP
            // comparison is made.
            reportToServer(uid, tok, "WAKEUP", AppPrefs.getLastStepCount(this))
            EventLogStore.add("WAKEUP", "推送拉起上报成功（步数快照超时）")
        })
    }

    /**
     * Each call starts its own thread, so a WAKEUP and STEP sent back to back are not guaranteed
     * to reach the server in that order.
     */
    private fun reportToServer(deviceUID: String, deviceToken: String, activityType: String, stepCount: Long) {
        Thread {
            try {
                val result = ApiClient(this).reportActivity(deviceUID, deviceToken, activityType, stepCount = stepCount)
                Log.i(TAG, "$activityType 上报: " + (if (result.success) "成功" else "失败") + " steps=$stepCount")
                // The server can request diagnostics in its response; collection then runs on this
                // same worker thread.
                if (result.diagRequested) {
                    DiagCollector.collectAndReport(this, "push")
                }
            } catch (e: Exception) {
                Log.e(TAG, "$activityType 上报异常: " + e.message, e)
            }
        }.start()
    }
}
