/*
 * Decides whether Huawei push can run here (ROM detection first, then HMS Core availability), then
 * gets the push token on a background thread through HmsInstanceId, using the AppID read from
 * assets on each attempt. A fetched token is cached in AppPrefs and handed to
 * HuaweiPushService.reportTokenToServer, which is the only shown code that sets the reported flag
 * to true. initialize fetches only when no cached token has been marked reported. getToken fetches
 * and caches but neither clears the reported flag nor uploads.
 */
package com.cyvevel.iamok.push

import android.content.Context
import android.util.Log
import com.huawei.hms.aaid.HmsInstanceId
import com.huawei.hms.api.HuaweiApiAvailability
import com.huawei.hms.common.ApiException
import com.cyvevel.iamok.AppPrefs
import com.cyvevel.iamok.EventLogStore
import com.cyvevel.iamok.RomUtils
import org.json.JSONObject

/**
 * 华为 Push Kit 推送提供者（统一入口类）。
 *
 * 通过 [HmsInstanceId] 同步获取推送 token，仅在华为 ROM 且 HMS Core 可用时生效。
 *
 * - 若已有本地缓存 token 且已上报：[initialize] 只做幂等补报。
 * - 否则在后台线程中获取 token，取到后缓存并触发后端上报。
 */
class HuaweiPushProvider : PushProvider {

    companion object {
        private const val TAG = "HuaweiPush"
    }

    /**
     * The ROM check runs first, so HMS availability is queried only when detectRom returns HUAWEI.
     */
    override fun isSupported(context: Context): Boolean {
        if (!isHuaweiDevice()) return false
        return isHmsAvailable(context)
    }

    /**
     * 获取 token 是同步阻塞调用，这里用 Thread 异步执行，
     * 取到后缓存并触发后端上报，不阻塞主线程。
     */
    override fun initialize(context: Context) {
        if (!isSupported(context)) {
            Log.i(TAG, "当前设备不支持华为推送（RomType=" + RomUtils.detectRom() + "），跳过初始化")
            return
        }

        val localToken = AppPrefs.getPushToken(context)
        // Both conditions are required: a cached token whose reported flag is still false falls
        // through to a fresh fetch, which reports again.
        if (!localToken.isNullOrEmpty() && AppPrefs.isPushTokenReported(context)) {
            // 无需再判断 deviceUID/deviceToken；尚未注册完成时 reportTokenToServer 内部会跳过并打 Log
            HuaweiPushService.reportTokenToServer(context, localToken)
            Log.i(TAG, "本地已有 token，幂等补报后跳过获取")
            return
        }

        // 异步拉起 token 获取，不阻塞主线程
        Thread {
            // Every failure is caught inside the thread and only logged, so the caller never sees
            // an error from initialize.
            try {
                val appId = readAppIdFromAgconnectJson(context)
                if (appId.isNullOrEmpty()) {
                    Log.w(TAG, "AppID 为空，请确认 agconnect-services.json 已放置")
                    EventLogStore.add("PUSH", "华为推送初始化失败：AppID 为空")
                    return@Thread
                }
                Log.i(TAG, "华为 AppID: " + appId)

                // This call blocks, which is why it runs on a separate thread rather than the
                // caller's.
                val token: String? = HmsInstanceId.getInstance(context).getToken(appId, "HCM")
                // Only the first 20 characters are logged; a null token prints as "null...".
                Log.i(TAG, "华为推送 token 获取: " + token?.take(20) + "...")

                if (token.isNullOrEmpty()) {
                    Log.w(TAG, "token 为空（可能 HMS Core 未登录华为账号）")
                    EventLogStore.add("PUSH", "华为 token 为空（HMS Core 未登录或证书指纹校验未通过）")
                    return@Thread
                }
                EventLogStore.add("PUSH", "华为推送 token 获取成功")

                // 缓存 token 并触发后端上报
                AppPrefs.setPushToken(context, token)
                AppPrefs.setPushProvider(context, "huawei")
                // The flag is cleared before reporting so it describes this token. If the device
                // is not registered or the upload fails, it stays false and the next initialize
                // fetches again.
                AppPrefs.setPushTokenReported(context, false)
                HuaweiPushService.reportTokenToServer(context, token)
            } catch (e: ApiException) {
                Log.e(TAG, "token 获取失败（API异常）: code=" + e.statusCode + " msg=" + e.message, e)
                EventLogStore.add("PUSH", "华为 token 获取失败（API异常）: code=" + e.statusCode + " msg=" + e.message)
            } catch (e: Exception) {
                Log.e(TAG, "token 获取异常: " + e.message, e)
                EventLogStore.add("PUSH", "华为 token 获取异常: " + e.message)
            }
        }.start()
    }

    /**
     * When unsupported, the callback runs at once on the caller's thread with null; otherwise it
     * runs on the worker thread.
     */
    override fun getToken(context: Context, callback: (String?) -> Unit) {
        if (!isSupported(context)) {
            callback(null)
            return
        }

        Thread {
            try {
                val appId = readAppIdFromAgconnectJson(context)
                if (appId.isNullOrEmpty()) {
                    callback(null)
                    return@Thread
                }

                val token: String? = HmsInstanceId.getInstance(context).getToken(appId, "HCM")
                if (!token.isNullOrEmpty()) {
                    AppPrefs.setPushToken(context, token)
                    AppPrefs.setPushProvider(context, "huawei")
                }
                // The token is passed through as returned, so the callback may receive null or an
                // empty string.
                callback(token)
            } catch (e: Exception) {
                Log.e(TAG, "getToken 异常: " + e.message, e)
                EventLogStore.add("PUSH", "华为 getToken 异常: " + e.message)
                callback(null)
            }
        }.start()
    }

    /** 从 assets 读取 agconnect-services.json 中的 app_id 字段。 */
    private fun readAppIdFromAgconnectJson(context: Context): String? {
        // A missing asset or unparsable JSON yields null. A missing "client" object also yields
        // null, and a missing app_id yields an empty string; callers treat both as absent.
        return try {
            context.assets.open("agconnect-services.json").use { stream ->
                val json = stream.bufferedReader(Charsets.UTF_8).readText()
                JSONObject(json).optJSONObject("client")?.optString("app_id")
            }
        } catch (e: Exception) {
            Log.w(TAG, "读取 agconnect-services.json 失败: " + e.message)
            null
        }
    }

    private fun isHuaweiDevice(): Boolean {
        return RomUtils.detectRom() == RomUtils.RomType.HUAWEI
    }

    private fun isHmsAvailable(context: Context): Boolean {
        return try {
            // Only a result of 0 counts as available, and any exception counts as unavailable.
            HuaweiApiAvailability.getInstance()
                .isHuaweiMobileServicesAvailable(context) == 0
        } catch (e: Exception) {
            Log.w(TAG, "HMS Core 检查异常: " + e.message)
            false
        }
    }

    /**
     * Re-sends the cached token whatever the reported flag says; reportTokenToServer still skips
     * when the device is not registered.
     */
    override fun reportCachedToken(context: Context) {
        val cached = AppPrefs.getPushToken(context)
        if (!cached.isNullOrEmpty()) {
            HuaweiPushService.reportTokenToServer(context, cached)
        } else {
            Log.i(TAG, "无缓存的 token，跳过上报")
        }
    }

    override fun providerName(): String = "huawei"
}
