/*
 * Fallback provider with no push channel: initialization only logs, the token callback always
 * receives null, cached-token reporting does nothing, and isSupported is always false.
 */
package com.cyvevel.iamok.push

import android.content.Context
import android.util.Log

/**
 * 通用版推送降级实现 —— 无厂商推送能力时的空实现，
 * PushProviderFactory 加载厂商实现失败时回退到此类。
 * token 永远为 null。
 */
class GenericPushProvider : PushProvider {

    override fun initialize(context: Context) {
        Log.i(TAG, "当前为通用版，无厂商推送能力（被守护端只能依赖前台服务保活）")
    }

    override fun getToken(context: Context, callback: (String?) -> Unit) {
        callback(null)
    }

    override fun reportCachedToken(context: Context) {
        // 通用版无 token，无需上报
    }

    override fun providerName(): String = "generic"

    override fun isSupported(context: Context): Boolean = false

    companion object {
        private const val TAG = "GenericPush"
    }
}
