/*
 * Lazily builds one shared PushProvider by loading a provider class by name through reflection,
 * and caches it in a volatile field. Any loading failure yields a GenericPushProvider, which is
 * cached like a real provider, so the class is not looked up again.
 */
package com.cyvevel.iamok.push

import android.content.Context
import android.util.Log

/**
 * PushProvider 工厂 —— 按类名反射加载对应实现类，解耦业务层。
 *
 * 使用方式：
 *   val provider = PushProviderFactory.create()
 *   provider.initialize(context)
 *
 * 反射入口类名约定：
 *   "com.cyvevel.iamok.push.{FlavorCapitalized}PushProvider"
 *   加载失败时回退到 GenericPushProvider。
 */
object PushProviderFactory {

    private const val TAG = "PushFactory"

    @Volatile
    private var cached: PushProvider? = null

    /**
     * 获取（或首次反射加载）PushProvider 实例。
     * 线程安全：双重检查锁定。
     */
    fun create(): PushProvider {
        cached?.let { return it }
        return synchronized(this) {
            // This second check under the lock means two threads racing past the fast path create
            // only one instance.
            cached ?: loadProvider().also { cached = it }
        }
    }

    private fun loadProvider(): PushProvider {
        val flavor = "xiaomi"
        // "xiaomi" becomes "com.cyvevel.iamok.push.XiaomiPushProvider".
        val flavorProviderClass = "com.cyvevel.iamok.push.${flavor.replaceFirstChar { it.uppercase() }}PushProvider"
        return try {
            val clazz = Class.forName(flavorProviderClass)
            val ctor = clazz.getDeclaredConstructor()
            ctor.isAccessible = true
            (ctor.newInstance() as PushProvider).also {
                Log.i(TAG, "加载 PushProvider 成功: $flavorProviderClass")
            }
        } catch (e: Throwable) {
            // 反射失败时回退到通用版
            Log.e(TAG, "加载 PushProvider 失败: $flavorProviderClass，回退到 GenericPushProvider", e)
            GenericPushProvider()
        }
    }

    /**
     * 便捷方法：完成推送服务初始化。
     */
    fun init(context: Context) {
        create().initialize(context)
    }
}
