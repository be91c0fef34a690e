/*
 * Stores the app's device identity, pairing and registration state, push token, cached address,
 * heartbeat timestamps and check-in counters in one private SharedPreferences file. Every accessor
 * opens that file through getPrefs and writes with apply(), so a write is saved to disk in the
 * background but later reads in the same process already see it. Monitor mode is kept as a string,
 * and setMonitorMode keeps a boolean paused flag in step with it. Check-in counting is tied to a
 * local date string so the count restarts on a new day. The cooldown reads one last-check-in
 * timestamp that both incrementCheckinCount and markCheckinAttempt move forward.
 */
package com.cyvevel.iamok

import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object AppPrefs {
    private const val PREFS_NAME = "iamok_prefs"
    private const val KEY_PAIRING_CODE = "pairing_code"
    private const val KEY_DEVICE_CODE = "device_code"
    private const val KEY_DEVICE_UID = "device_uid"
    private const val KEY_DEVICE_TOKEN = "device_token"
    private const val KEY_REGISTERED = "registered"

    // 隐私协议同意状态
    private const val KEY_PRIVACY_AGREED = "privacy_agreed"

    /**
     * Returns false until setPrivacyAgreed has stored a value.
     */
    fun hasAgreedPrivacy(context: Context): Boolean =
        getPrefs(context).getBoolean(KEY_PRIVACY_AGREED, false)

    fun setPrivacyAgreed(context: Context, agreed: Boolean) {
        getPrefs(context).edit().putBoolean(KEY_PRIVACY_AGREED, agreed).apply()
    }
    private const val KEY_LAST_STEP = "last_step_count"
    private const val KEY_SERVER_URL = "server_url"
    private const val KEY_IS_MONITORING = "is_monitoring"
    private const val KEY_ANDROID_ID = "android_id"
    // 推送 Token
    private const val KEY_PUSH_TOKEN = "push_token"
    private const val KEY_PUSH_PROVIDER = "push_provider"
    private const val KEY_PUSH_TOKEN_REPORTED = "push_token_reported"
    // 地址缓存
    private const val KEY_ADDR_LAT = "cached_addr_lat"
    private const val KEY_ADDR_LNG = "cached_addr_lng"
    private const val KEY_ADDR_TEXT = "cached_addr_text"
    // 心跳相关
    private const val KEY_LAST_HEARTBEAT = "last_heartbeat_ts"
    private const val KEY_IS_AUTHORIZED = "is_authorized"
    private const val KEY_UNAUTHORIZED_SINCE = "unauthorized_since_ts"
    private const val KEY_NEXT_HEARTBEAT_AT = "next_heartbeat_at"
    private const val KEY_NEXT_WATCHDOG_AT = "next_watchdog_at"
    // 打卡次数（每日重置）
    private const val KEY_CHECKIN_COUNT = "checkin_count"
    private const val KEY_CHECKIN_COUNT_DATE = "checkin_count_date"
    // 打卡冷却（30 分钟内仅允许 1 次）
    private const val KEY_LAST_CHECKIN_TS = "last_checkin_ts"
    // 用户主动暂停监测
    private const val KEY_MONITOR_PAUSED = "monitor_paused_by_user"
    const val MONITOR_MODE_FULL = "full"
    const val MONITOR_MODE_MANUAL_ONLY = "manual_only"
    const val MONITOR_MODE_PAUSED = "paused"
    private const val KEY_MONITOR_MODE = "monitor_mode"
    private const val DEFAULT_SERVER_URL = "https://api.example"

    /**
     * Public so callers can enforce them; incrementCheckinCount does not check the limit itself,
     * and 30 * 60_000 gives 1,800,000 ms of cooldown.
     */
    const val CHECKIN_DAILY_LIMIT = 5           // 每日最大打卡次数
    const val CHECKIN_COOLDOWN_MS = 30 * 60_000L  // 打卡最小间隔：30 分钟

    // 用户暂停状态读写
    fun isMonitorPaused(context: Context): Boolean = getMonitorMode(context) == MONITOR_MODE_PAUSED
    /**
     * Writes only the boolean flag; isMonitorPaused and getMonitorMode read the mode string, so
     * their results do not change after this call.
     */
    fun setMonitorPaused(context: Context, paused: Boolean) {
        getPrefs(context).edit().putBoolean(KEY_MONITOR_PAUSED, paused).apply()
    }
    /**
     * Returns full when no mode has been stored; the elvis also covers the nullable platform
     * return type.
     */
    fun getMonitorMode(context: Context): String =
        getPrefs(context).getString(KEY_MONITOR_MODE, MONITOR_MODE_FULL) ?: MONITOR_MODE_FULL
    /**
     * The mode and the mirrored paused flag go in one edit, so both change together; the mode is
     * not checked, and any value other than paused clears the flag.
     */
    fun setMonitorMode(context: Context, mode: String) {
        getPrefs(context).edit()
            .putString(KEY_MONITOR_MODE, mode)
            .putBoolean(KEY_MONITOR_PAUSED, mode == MONITOR_MODE_PAUSED)
            .apply()
    }

    /**
     * Every accessor in this object goes through here, so all keys share one file that only this
     * app can read.
     */
    fun getPrefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * On the first call this reads ANDROID_ID from Settings.Secure, or builds an "unknown-" value
     * from the current millis when that is null, then stores the result; later calls return the
     * stored value, so even the fallback stays stable.
     */
    fun getAndroidId(context: Context): String {
        val prefs = getPrefs(context)
        var androidId = prefs.getString(KEY_ANDROID_ID, null)
        if (androidId == null) {
            androidId = Settings.Secure.getString(
                context.contentResolver, Settings.Secure.ANDROID_ID
            ) ?: "unknown-${System.currentTimeMillis()}"
            prefs.edit().putString(KEY_ANDROID_ID, androidId).apply()
        }
        return androidId
    }

    /**
     * These identity getters return null when nothing has been saved yet, and callers must handle
     * that case.
     */
    fun getPairingCode(context: Context): String? = getPrefs(context).getString(KEY_PAIRING_CODE, null)
    fun setPairingCode(context: Context, code: String) {
        getPrefs(context).edit().putString(KEY_PAIRING_CODE, code).apply()
    }

    fun getDeviceUID(context: Context): String? = getPrefs(context).getString(KEY_DEVICE_UID, null)
    fun setDeviceUID(context: Context, uid: String) {
        getPrefs(context).edit().putString(KEY_DEVICE_UID, uid).apply()
    }

    fun getDeviceCode(context: Context): String? = getPrefs(context).getString(KEY_DEVICE_CODE, null)
    fun setDeviceCode(context: Context, code: String) {
        getPrefs(context).edit().putString(KEY_DEVICE_CODE, code).apply()
    }

    fun getDeviceToken(context: Context): String? = getPrefs(context).getString(KEY_DEVICE_TOKEN, null)
    fun setDeviceToken(context: Context, token: String) {
        getPrefs(context).edit().putString(KEY_DEVICE_TOKEN, token).apply()
    }

    fun isRegistered(context: Context): Boolean = getPrefs(context).getBoolean(KEY_REGISTERED, false)
    fun setRegistered(context: Context, registered: Boolean) {
        getPrefs(context).edit().putBoolean(KEY_REGISTERED, registered).apply()
    }

    /**
     * -1 means no step count has been recorded yet, which is different from a real count of 0.
     */
    fun getLastStepCount(context: Context): Long = getPrefs(context).getLong(KEY_LAST_STEP, -1L)
    fun setLastStepCount(context: Context, count: Long) {
        getPrefs(context).edit().putLong(KEY_LAST_STEP, count).apply()
    }

    /**
     * Falls back to the built-in default when no URL has been saved.
     */
    fun getServerUrl(context: Context): String =
        getPrefs(context).getString(KEY_SERVER_URL, DEFAULT_SERVER_URL) ?: DEFAULT_SERVER_URL
    fun setServerUrl(context: Context, url: String) {
        getPrefs(context).edit().putString(KEY_SERVER_URL, url).apply()
    }

    fun isMonitoring(context: Context): Boolean = getPrefs(context).getBoolean(KEY_IS_MONITORING, false)
    fun setMonitoring(context: Context, monitoring: Boolean) {
        getPrefs(context).edit().putBoolean(KEY_IS_MONITORING, monitoring).apply()
    }

    // ---- 推送 Token ----
    fun getPushToken(context: Context): String? =
        getPrefs(context).getString(KEY_PUSH_TOKEN, null)
    fun setPushToken(context: Context, token: String) {
        getPrefs(context).edit().putString(KEY_PUSH_TOKEN, token).apply()
    }
    fun getPushProvider(context: Context): String? =
        getPrefs(context).getString(KEY_PUSH_PROVIDER, null)
    fun setPushProvider(context: Context, provider: String) {
        getPrefs(context).edit().putString(KEY_PUSH_PROVIDER, provider).apply()
    }
    fun isPushTokenReported(context: Context): Boolean =
        getPrefs(context).getBoolean(KEY_PUSH_TOKEN_REPORTED, false)
    fun setPushTokenReported(context: Context, reported: Boolean) {
        getPrefs(context).edit().putBoolean(KEY_PUSH_TOKEN_REPORTED, reported).apply()
    }

    // ---- 地址缓存 ----
    fun getCachedAddrLat(context: Context): Double =
        getPrefs(context).getString(KEY_ADDR_LAT, null)?.toDoubleOrNull() ?: Double.NaN
    fun getCachedAddrLng(context: Context): Double =
        getPrefs(context).getString(KEY_ADDR_LNG, null)?.toDoubleOrNull() ?: Double.NaN
    fun getCachedAddrText(context: Context): String? =
        getPrefs(context).getString(KEY_ADDR_TEXT, null)
    fun setCachedAddr(context: Context, lat: Double, lng: Double, text: String) {
        getPrefs(context).edit()
            .putString(KEY_ADDR_LAT, lat.toString())
            .putString(KEY_ADDR_LNG, lng.toString())
            .putString(KEY_ADDR_TEXT, text)
            .apply()
    }

    // ---- 心跳相关 ----
    fun getLastHeartbeat(context: Context): Long =
        getPrefs(context).getLong(KEY_LAST_HEARTBEAT, 0L)
    fun setLastHeartbeat(context: Context, ts: Long) {
        getPrefs(context).edit().putLong(KEY_LAST_HEARTBEAT, ts).apply()
    }
    /**
     * Returns false until setAuthorized stores a value.
     */
    fun isAuthorized(context: Context): Boolean =
        getPrefs(context).getBoolean(KEY_IS_AUTHORIZED, false)
    fun setAuthorized(context: Context, authorized: Boolean) {
        getPrefs(context).edit().putBoolean(KEY_IS_AUTHORIZED, authorized).apply()
    }
    /**
     * 0 means no timestamp has been recorded; the heartbeat and watchdog getters below use the
     * same default.
     */
    fun getUnauthorizedSince(context: Context): Long =
        getPrefs(context).getLong(KEY_UNAUTHORIZED_SINCE, 0L)
    fun setUnauthorizedSince(context: Context, ts: Long) {
        getPrefs(context).edit().putLong(KEY_UNAUTHORIZED_SINCE, ts).apply()
    }
    fun getNextHeartbeatAt(context: Context): Long =
        getPrefs(context).getLong(KEY_NEXT_HEARTBEAT_AT, 0L)
    fun setNextHeartbeatAt(context: Context, ts: Long) {
        getPrefs(context).edit().putLong(KEY_NEXT_HEARTBEAT_AT, ts).apply()
    }
    fun getNextWatchdogAt(context: Context): Long =
        getPrefs(context).getLong(KEY_NEXT_WATCHDOG_AT, 0L)
    fun setNextWatchdogAt(context: Context, ts: Long) {
        getPrefs(context).edit().putLong(KEY_NEXT_WATCHDOG_AT, ts).apply()
    }

    // ---- 打卡次数（每日上限） ----
    fun getCheckinCountToday(context: Context): Int {
        // The stored count only counts when its date string matches today's; for any other stored
        // date the result is 0, and nothing is rewritten.
        val prefs = getPrefs(context)
        val today = todayStr()
        val storedDate = prefs.getString(KEY_CHECKIN_COUNT_DATE, null)
        return if (storedDate == today) prefs.getInt(KEY_CHECKIN_COUNT, 0) else 0
    }

    fun incrementCheckinCount(context: Context) {
        val prefs = getPrefs(context)
        val today = todayStr()
        val storedDate = prefs.getString(KEY_CHECKIN_COUNT_DATE, null)
        // For example, a stored count of 3 dated today becomes 4, while a count dated an earlier
        // day, or no stored date at all, restarts at 1.
        val nextCount = if (storedDate == today) prefs.getInt(KEY_CHECKIN_COUNT, 0) + 1 else 1
        prefs.edit()
            .putString(KEY_CHECKIN_COUNT_DATE, today)
            .putInt(KEY_CHECKIN_COUNT, nextCount)
            .putLong(KEY_LAST_CHECKIN_TS, System.currentTimeMillis())  // 推进冷却计时
            .apply()
    }

    // ---- 打卡冷却 ----
    fun getLastCheckinTime(context: Context): Long =
        getPrefs(context).getLong(KEY_LAST_CHECKIN_TS, 0L)

    /** 记录打卡尝试时间，开始冷却计时 */
    fun markCheckinAttempt(context: Context) {
        // Writes the same timestamp key as incrementCheckinCount but leaves the daily count alone,
        // so an attempt recorded here starts the cooldown without using up one of the day's
        // check-ins.
        getPrefs(context).edit().putLong(KEY_LAST_CHECKIN_TS, System.currentTimeMillis()).apply()
    }

    /**
     * A stored time of 0 means no check-in was ever recorded, so there is no wait.
     */
    fun remainingCooldownMs(context: Context): Long {
        val last = getLastCheckinTime(context)
        if (last == 0L) return 0L
        val elapsed = System.currentTimeMillis() - last
        // For example, a check-in made 10 minutes ago leaves 1,800,000 − 600,000 = 1,200,000 ms;
        // after 30 minutes the negative remainder is clamped to 0.
        return (CHECKIN_COOLDOWN_MS - elapsed).coerceAtLeast(0L)
    }

    /**
     * Formats the current date in the device's default time zone; callers compare the result for
     * equality, so the daily count restarts at local midnight.
     */
    private fun todayStr(): String =
        SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date())
}
