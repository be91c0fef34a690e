/*
 * Gets the device's coordinates and turns them into a readable address. getCurrentCoords registers
 * GPS and network listeners on a private HandlerThread and blocks the caller for up to 15 seconds,
 * then falls back to the system's last known fix. resolveAddress reuses an address stored through
 * AppPrefs when the new point lies within 200 m of the stored one; otherwise it calls Geocoder
 * synchronously and stores the result. Both methods block, so they belong off the main thread.
 */
package com.cyvevel.iamok

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

object LocationHelper {
    private const val TAG = "LocationHelper"
    private const val LOCATION_TIMEOUT_SECONDS = 15L  // 等待定位结果的超时时间（秒）
    private const val ADDR_CACHE_RADIUS_M = 200.0      // 地址缓存：距缓存点 200m 内复用，省去 Geocoder 网络调用

    /**
     * 实时定位
     *
     * 同时请求 GPS 与 NETWORK 定位，GPS 结果到达即结束等待。
     * 超时 15 秒使用当前最优位置；若仍无位置，用 lastKnownLocation 兜底。
     */
    @SuppressLint("MissingPermission")
    fun getCurrentCoords(context: Context): Coords? {
        // 1. 检查定位权限
        if (!hasLocationPermission(context)) {
            Log.w(TAG, "无定位权限，跳过位置获取")
            return null
        }

        val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

        // 2. 检查 provider 可用性
        val gpsEnabled = try { lm.isProviderEnabled(LocationManager.GPS_PROVIDER) } catch (_: Exception) { false }
        // If a provider check throws, that provider counts as disabled.
        val networkEnabled = try { lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER) } catch (_: Exception) { false }

        if (!gpsEnabled && !networkEnabled) {
            Log.w(TAG, "所有定位 provider 都不可用")
            return null
        }

        Log.d(TAG, "开始定位: gps=$gpsEnabled network=$networkEnabled")

        // 3. 启动独立线程接收定位回调
        val thread = HandlerThread("IamokLocation")
        // The thread must be started before its looper is read. Location callbacks run on it,
        // because the calling thread is blocked in await.
        thread.start()
        val handler = Handler(thread.looper)
        // One count is enough. It is released by a first GPS fix, a more accurate GPS fix, a
        // disabled provider or a failed registration; further countDown calls do nothing once it
        // reaches zero.
        val latch = CountDownLatch(1)
        // Written by callbacks on the location thread and read by the caller after the wait.
        var bestLocation: Location? = null

        val listener = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                // Inside the object expression, this is the listener itself, so all callbacks lock
                // on it.
                synchronized(this) {
                    // 取首个结果；GPS 结果到达即结束等待，精度更高的 GPS 结果替换之前的
                    if (bestLocation == null) {
                        bestLocation = location
                        Log.d(TAG, "定位回调（首个）: provider=${location.provider} acc=${location.accuracy}m")
                        if (location.provider == LocationManager.GPS_PROVIDER) {
                            latch.countDown()
                        }
                    } else if (location.provider == LocationManager.GPS_PROVIDER
                        && location.accuracy < bestLocation!!.accuracy
                    ) {
                        Log.d(TAG, "定位回调（GPS替换）: acc=${location.accuracy}m < ${bestLocation!!.accuracy}m")
                        bestLocation = location
                        latch.countDown()
                    }
                }
            }

            @Deprecated("Deprecated in Java")
            override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}

            override fun onProviderEnabled(provider: String) {}
            // This fires for either provider, even while the other is still running. The wait can
            // then end with no fix, which leads to the lastKnownLocation fallback.
            override fun onProviderDisabled(provider: String) {
                // provider 被关闭 → 立即结束等待
                latch.countDown()
            }
        }

        try {
            // 4. 注册 GPS 定位
            if (gpsEnabled) {
                // A minimum time of 0 and a minimum distance of 0 ask for every update; passing
                // the looper sends callbacks to the background thread.
                lm.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    0L, 0f, listener, handler.looper
                )
                Log.d(TAG, "已请求 GPS 定位")
            }

            // 5. 同时注册 NETWORK 定位
            if (networkEnabled) {
                lm.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER,
                    0L, 0f, listener, handler.looper
                )
                Log.d(TAG, "已请求 NETWORK 定位")
            }
        } catch (e: SecurityException) {
            Log.w(TAG, "定位权限被撤销: ${e.message}")
            latch.countDown()
        } catch (e: Exception) {
            Log.w(TAG, "请求定位失败: ${e.message}")
            latch.countDown()
        }

        // 6. 等待定位结果，超过 15 秒使用当前最优位置
        try {
            // false means the timeout passed; a network-only fix may still be stored.
            if (!latch.await(LOCATION_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                Log.w(TAG, "定位等待结束（超时${LOCATION_TIMEOUT_SECONDS}秒），使用当前最优位置")
            }
        } catch (e: InterruptedException) {
            Log.w(TAG, "等待位置时被中断")
        }

        // 7. 清理定位监听
        try { lm.removeUpdates(listener) } catch (_: Exception) {}
        thread.quit()

        if (bestLocation != null) {
            Log.d(TAG, "实时定位成功: provider=${bestLocation?.provider}")
        }

        // 8. 全部失败 → 用 Android 自己的 lastKnownLocation 兜底
        if (bestLocation == null) {
            // The cached network fix is preferred over the cached GPS fix.
            bestLocation = try {
                lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
                    ?: lm.getLastKnownLocation(LocationManager.GPS_PROVIDER)
            } catch (_: SecurityException) {
                null
            }

            if (bestLocation == null) {
                Log.w(TAG, "无法获取位置（实时+系统缓存均失败）")
                return null
            }
            Log.w(TAG, "使用系统缓存位置: provider=${bestLocation?.provider}")
        }

        // Only latitude and longitude are returned; accuracy and provider are dropped.
        return Coords(bestLocation!!.latitude, bestLocation!!.longitude)
    }

    /**
     * 把坐标解析成可读地址文本：先读 App 自己缓存的地址（Geocoder 反解析的结果）。
     * 缓存 key 是坐标，距上次 < 200m 直接返回，省去一次 Geocoder 调用。
     *
     * 注意：本方法会同步调用 Geocoder，调用方应避免在主线程调用。
     */
    fun resolveAddress(context: Context, coords: Coords): String? {
        // 1. App 内部缓存
        val cachedLat = AppPrefs.getCachedAddrLat(context)
        val cachedLng = AppPrefs.getCachedAddrLng(context)
        val cachedAddr = AppPrefs.getCachedAddrText(context)
        // A NaN coordinate or empty text means there is no usable cached point.
        if (!cachedAddr.isNullOrEmpty() && !cachedLat.isNaN() && !cachedLng.isNaN()) {
            val distM = distanceMeters(coords.lat, coords.lng, cachedLat, cachedLng)
            // Example: a latitude shift of 0.001° is about 111 m, so the cache is reused; 0.002°
            // is about 222 m, so Geocoder is called again.
            if (distM < ADDR_CACHE_RADIUS_M) return cachedAddr
        }

        // 2. Geocoder 反解析（无缓存 / 超出缓存范围时）
        if (!Geocoder.isPresent()) {
            Log.w(TAG, "本机无 Geocoder 服务，跳过取地址")
            return null
        }
        return try {
            // Requests at most one result, in the Chinese locale.
            val list = Geocoder(context, Locale.CHINA)
                .getFromLocation(coords.lat, coords.lng, 1)
            val addr = list?.firstOrNull()
            val formatted = addr?.let { formatAddress(it) }
            if (!formatted.isNullOrBlank()) {
                // Only non-blank text is stored, and the queried point becomes the new cache
                // centre, overwriting the old one.
                AppPrefs.setCachedAddr(context, coords.lat, coords.lng, formatted)
                formatted
            } else {
                Log.w(TAG, "Geocoder 返回空地址")
                null
            }
        } catch (e: Exception) {
            Log.w(TAG, "Geocoder 取地址失败: ${e.message}")
            null
        }
    }

    /**
     * Joins province, city, district and street with no separator. The city is skipped when it
     * equals the province, so 北京市/北京市 appears once. With no parts, it uses the first address line
     * or an empty string, which makes resolveAddress return null.
     */
    private fun formatAddress(a: Address): String {
        val parts = mutableListOf<String>()
        a.adminArea?.takeIf { it.isNotBlank() }?.let { parts.add(it) }
        a.locality?.takeIf { it.isNotBlank() && it != a.adminArea }?.let { parts.add(it) }
        a.subLocality?.takeIf { it.isNotBlank() }?.let { parts.add(it) }
        a.thoroughfare?.takeIf { it.isNotBlank() }?.let { parts.add(it) }
        return if (parts.isEmpty()) a.getAddressLine(0)?.takeIf { it.isNotBlank() }.orEmpty()
               else parts.joinToString("")
    }

    /** 两点间球面距离（米），Haversine 公式 */
    private fun distanceMeters(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        // Mean Earth radius in metres.
        val R = 6371000.0
        val dLat = Math.toRadians(lat2 - lat1)
        val dLng = Math.toRadians(lng2 - lng1)
        // a is the haversine of the central angle; the atan2 form stays stable for very short
        // distances.
        val a = Math.sin(dLat / 2).let { it * it } +
                Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
                Math.sin(dLng / 2).let { it * it }
        return R * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a))
    }

    /**
     * Either fine or coarse permission is enough to pass.
     */
    fun hasLocationPermission(context: Context): Boolean {
        val fine = context.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
        val coarse = context.checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
        return fine || coarse
    }

    /**
     * Only the fine permission counts here.
     */
    fun hasFineLocationPermission(context: Context): Boolean {
        return context.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
    }
}
