/*
 * Wraps the MiPush SDK behind PushProvider and works only when RomUtils reports RomType.XIAOMI.
 * initialize either re-reports a token already cached and reported, or asks MiPushClient to
 * register. getToken reads the current regId and caches a non-empty one in AppPrefs along with the
 * provider name, and reportCachedToken resends whatever AppPrefs holds through
 * XiaomiPushService.reportTokenToServer.
 */
package com.cyvevel.iamok.push

import android.content.Context
import android.util.Log
import com.xiaomi.mipush.sdk.MiPushClient
import com.cyvevel.iamok.AppPrefs
import com.cyvevel.iamok.EventLogStore
import com.cyvevel.iamok.RomUtils

/**
 * 小米推送实现。
 *
 * 仅在小米 ROM 上启用；regId 缓存到 AppPrefs 并通过 XiaomiPushService 上报服务器。
 */
class XiaomiPushProvider : PushProvider {

    companion object {
        private const val TAG = "XiaomiPush"
        // 小米推送平台 AppId/AppKey
        private const val XIAOMI_APP_ID = "YOUR_XIAOMI_APP_ID"
        private const val XIAOMI_APP_KEY = "YOUR_XIAOMI_APP_KEY"
    }

    override fun initialize(context: Context) {
        if (!isSupported(context)) {
            Log.i(TAG, "当前设备不支持小米推送（RomType=${RomUtils.detectRom()}），跳过初始化")
            return
        }
        // 已有缓存 token 时不再重复拉取，避免多次 registerPush
        val cached = AppPrefs.getPushToken(context)
        // Registration is skipped only when a non-empty token exists and was marked reported; a
        // cached but unreported token still triggers registerPush.
        if (!cached.isNullOrEmpty() && AppPrefs.isPushTokenReported(context)) {
            // 已上报过：补报一次后跳过注册
            XiaomiPushService.reportTokenToServer(context, cached)
            Log.i(TAG, "本地已有 token，幂等补报后跳过注册")
            return
        }
        try {
            MiPushClient.registerPush(context, XIAOMI_APP_ID, XIAOMI_APP_KEY)
            Log.i(TAG, "小米推送注册请求已发起，等待 token 回调")
        } catch (e: Exception) {
            Log.e(TAG, "小米推送注册异常: ${e.message}", e)
            EventLogStore.add("PUSH", "小米推送注册异常: ${e.message}")
        }
    }

    override fun getToken(context: Context, callback: (String?) -> Unit) {
        if (!isSupported(context)) {
            callback(null)
            return
        }
        try {
            val regId = MiPushClient.getRegId(context)
            // Only a non-empty regId is cached, but the callback gets the raw value, which may be
            // null or empty.
            if (!regId.isNullOrEmpty()) {
                AppPrefs.setPushToken(context, regId)
                AppPrefs.setPushProvider(context, "xiaomi")
            }
            callback(regId)
        } catch (e: Exception) {
            Log.e(TAG, "getToken 异常: ${e.message}", e)
            EventLogStore.add("PUSH", "小米 getToken 异常: ${e.message}")
            callback(null)
        }
    }

    override fun reportCachedToken(context: Context) {
        // 用上次缓存的 token 补报一次
        val cached = AppPrefs.getPushToken(context)
        if (cached.isNullOrEmpty()) {
            Log.i(TAG, "无缓存的 token，跳过上报")
            return
        }
        // Unlike initialize, this does not check isSupported or the reported flag.
        XiaomiPushService.reportTokenToServer(context, cached)
    }

    override fun providerName(): String = "xiaomi"

    override fun isSupported(context: Context): Boolean =
        RomUtils.detectRom() == RomUtils.RomType.XIAOMI
}
