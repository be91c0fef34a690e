package com.cyvevel.iamok.push

import android.content.Context

/**
 * 推送能力接口。
 *
 * 各厂商推送 SDK 封装为 Provider 实现类，由 PushProviderFactory 反射加载：
 *   - XiaomiPushProvider（小米 MiPush）
 *   - GenericPushProvider（空实现，通用版无厂商推送）
 */
interface PushProvider {

    /**
     * 初始化推送服务。
     */
    fun initialize(context: Context)

    /**
     * 拉取最新 push token。
     * token 失败/不可用时返回 null。
     */
    fun getToken(context: Context, callback: (String?) -> Unit)

    /**
     * 使用上一次缓存的 token 补报一次。
     * 通用版为空实现。
     */
    fun reportCachedToken(context: Context)

    /** 推送提供方标识（"xiaomi"/"generic"） */
    fun providerName(): String

    /** 当前设备是否实际使用该提供方的推送通道 */
    fun isSupported(context: Context): Boolean
}
