/*
 * Registers the device with Honor push on Honor ROMs and keeps its push token stored in AppPrefs
 * and reported to the backend. Each entry point first checks whether the ROM is detected as HONOR
 * and the SDK reports support, and stops early if either check fails. The token itself is sent by
 * HonorPushService.reportTokenToServer. initialize re-sends an already reported token and then
 * starts the SDK. getToken asks the SDK for a token, stores it, and hands it to the caller.
 */
package com.cyvevel.iamok.push

import android.content.Context
import android.util.Log

import com.hihonor.push.sdk.HonorPushCallback
import com.hihonor.push.sdk.HonorPushClient
import com.cyvevel.iamok.AppPrefs
import com.cyvevel.iamok.EventLogStore
import com.cyvevel.iamok.RomUtils

/**
 * 荣耀推送 Provider 实现
 *
 * 仅在荣耀 ROM 且 SDK 确认支持荣耀推送时可用。
 */
class HonorPushProvider : PushProvider {

    companion object {
        private const val TAG = "HonorPush"
    }

    override fun providerName(): String = "honor"

    /**
     * Any exception from the SDK check counts as unsupported, so callers never see it.
     */
    override fun isSupported(context: Context): Boolean {
        if (!isHonorDevice()) return false
        return try {
            HonorPushClient.getInstance().checkSupportHonorPush(context)
        } catch (e: Exception) {
            Log.w(TAG, "荣耀推送支持性检查异常: ${e.message}")
            false
        }
    }

    override fun initialize(context: Context) {
        if (!isSupported(context)) {
            Log.i(TAG, "当前设备不支持荣耀推送（RomType=${RomUtils.detectRom()}），跳过初始化")
            return
        }

        // 已上报过的缓存 token 再幂等补报一次；无论如何都执行 init，token 失效时 SDK 会回调 onNewToken 刷新
        val cachedToken = AppPrefs.getPushToken(context)
        // Re-sends only when the reported flag is already true. A token whose last report failed
        // is not retried here; reportCachedToken ignores the flag.
        if (!cachedToken.isNullOrEmpty() && AppPrefs.isPushTokenReported(context)) {
            HonorPushService.reportTokenToServer(context, cachedToken)
            Log.i(TAG, "本地已有 token，幂等补报；仍执行 init（token 失效时 SDK 会回调 onNewToken 刷新）")
        }

        try {
            // Init still runs after the re-send. Failures are logged and recorded in
            // EventLogStore, not rethrown.
            HonorPushClient.getInstance().init(context, true)
            Log.i(TAG, "荣耀推送 SDK 初始化完成，等待 onNewToken 回调")
        } catch (e: Exception) {
            Log.e(TAG, "荣耀推送 SDK 初始化异常: ${e.message}", e)
            EventLogStore.add("PUSH", "荣耀推送 SDK 初始化异常: ${e.message}")
        }
    }

    /**
     * Skips the support check and the reported flag. Any non-empty cached token is sent, although
     * reportTokenToServer still returns early on an unregistered device.
     */
    override fun reportCachedToken(context: Context) {
        val cachedToken = AppPrefs.getPushToken(context)
        if (!cachedToken.isNullOrEmpty()) {
            HonorPushService.reportTokenToServer(context, cachedToken)
        } else {
            Log.i(TAG, "无缓存的 token，跳过上报")
        }
    }

    override fun getToken(context: Context, callback: (String?) -> Unit) {
        if (!isSupported(context)) {
            callback(null)
            return
        }
        // Each path calls the callback exactly once: null when unsupported, on SDK failure or on
        // an exception, and the SDK's value on success.
        try {
            HonorPushClient.getInstance().init(context, false)
            HonorPushClient.getInstance().getPushToken(object : HonorPushCallback<String> {
                override fun onSuccess(token: String?) {
                    Log.i(TAG, "荣耀推送 token 获取: ${token?.take(20)}...")
                    // A null or empty token goes to the callback without being stored, so the
                    // previously cached token and provider stay in AppPrefs.
                    if (!token.isNullOrEmpty()) {
                        // 回调调用者前先持久化 token 并标记 provider
                        EventLogStore.add("PUSH", "荣耀推送 token 获取成功")
                        AppPrefs.setPushToken(context, token)
                        AppPrefs.setPushProvider(context, "honor")
                    }
                    callback(token)
                }

                override fun onFailure(code: Int, msg: String?) {
                    Log.e(TAG, "荣耀推送 token 获取失败: code=$code msg=$msg")
                    EventLogStore.add("PUSH", "荣耀推送 token 获取失败: code=$code msg=$msg")
                    callback(null)
                }
            })
        } catch (e: Exception) {
            Log.e(TAG, "getToken 异常: ${e.message}", e)
            callback(null)
        }
    }

    private fun isHonorDevice(): Boolean =
        RomUtils.detectRom() == RomUtils.RomType.HONOR
}
