/*
 * Wraps each server endpoint in a blocking JSON POST sent through one shared OkHttp client, with
 * the base URL looked up from AppPrefs on every call. Each public method builds its body, sends
 * it, and turns every outcome, including thrown exceptions, into a return value, so no exception
 * reaches the caller. register is the only call sent without a token; the UID and token it returns
 * are the arguments every other method needs, so registration has to come first. heartbeat is the
 * only method that tells a rejected token (401 or 403) apart from other failures. Apart from the
 * client and the context, no state is kept between calls.
 */
package com.cyvevel.iamok

import android.content.Context
import android.os.Build
import android.util.Log
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

// ============================================================
// ApiClient
// 与服务端通信的客户端。
// 所有方法均同步（阻塞），调用方需在 IO 线程中使用。
// ============================================================
class ApiClient(private val context: Context) {

    // RegisterResult：注册成功后返回的三元组
    data class RegisterResult(
        val deviceUID: String,
        val deviceCode: String,
        val deviceToken: String
    )

    /**
     * The single client is shared by every call so that pooled connections can be reused. The
     * timeouts bound each blocking call: for example, a read that stalls for 15 seconds throws,
     * and the calling method turns that into its failure value.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(10, TimeUnit.SECONDS)
        .build()

    companion object {
        private const val TAG = "ApiClient"
        /**
         * This media type goes with every request body, so the JSON strings are sent encoded as
         * UTF-8.
         */
        private val JSON = "application/json; charset=utf-8".toMediaType()
    }

    // ==========================================================
    // 获取当前 App 版本号（用作上报的 app_version 字段）
    // ==========================================================
    private fun getAppVersion(): String {
        // A failed package lookup or a null versionName both yield "unknown", so every body that
        // carries app_version still gets a string.
        return try {
            val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            pInfo.versionName ?: "unknown"
        } catch (e: Exception) {
            "unknown"
        }
    }

    // ==========================================================
    // 构建带鉴权 Header 的基础 Request.Builder
    // ==========================================================
    private fun buildAuthRequest(url: String, deviceToken: String): Request.Builder {
        // header() replaces any earlier Authorization value instead of adding a second one, and
        // the token is inserted unchanged after "Bearer ".
        return Request.Builder()
            .url(url)
            .header("Authorization", "Bearer $deviceToken")
    }

    // ==========================================================
    // 注册设备（POST /api/v1/device/register）
    // 无需 Token 鉴权。
    // 返回 RegisterResult 或 null（失败时）。
    // ==========================================================
    fun register(androidId: String): RegisterResult? {
        // The base URL is fetched again on each call rather than stored, and the endpoint path is
        // appended to it as plain text.
        val url = "${AppPrefs.getServerUrl(context)}/api/v1/device/register"
        // Device facts are read from android.os.Build at call time. sdk_level is sent as a number,
        // while os_version is text such as "Android 14".
        val json = JSONObject().apply {
            put("device_id", androidId)
            put("platform", "android")
            put("manufacturer", Build.MANUFACTURER)
            put("brand", Build.BRAND)
            put("model", Build.MODEL)
            put("os_version", "Android ${Build.VERSION.RELEASE}")
            put("sdk_level", Build.VERSION.SDK_INT)
            put("app_version", getAppVersion())
        }.toString()

        return try {
            val request = Request.Builder()
                .url(url)
                .post(json.toRequestBody(JSON))
                .build()

            // use closes the response on every path, including when parsing the body throws, so
            // the connection is released.
            client.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    // A missing body becomes "{}", which has no fields and so falls into the
                    // missing-field branch below. A body that is not JSON throws instead, and the
                    // outer catch turns that into null.
                    val bodyStr = response.body?.string() ?: "{}"
                    val respJson = JSONObject(bodyStr)
                    val deviceUID = respJson.optString("device_uid", "")
                    val deviceCode = respJson.optString("device_code", "")
                    val deviceToken = respJson.optString("device_token", "")

                    // device_code is not required. A response with a uid and a token but no code
                    // still succeeds, with deviceCode set to "".
                    if (deviceUID.isNotEmpty() && deviceToken.isNotEmpty()) {
                        Log.i(TAG, "注册成功: uid=$deviceUID code=$deviceCode")
                        RegisterResult(deviceUID, deviceCode, deviceToken)
                    } else {
                        // The token is logged only as true or false, so its value never reaches
                        // the log.
                        Log.w(TAG, "注册响应缺少必要字段: uid=$deviceUID token=${deviceToken.isNotEmpty()}")
                        null
                    }
                } else {
                    Log.w(TAG, "注册失败: ${response.code}")
                    null
                }
            }
        } catch (e: Exception) {
            // Timeouts, unreachable hosts, a malformed server URL and unparsable bodies all end
            // here as null. The caller therefore cannot tell a network fault from a server
            // rejection.
            Log.w(TAG, "注册异常: ${e.message}")
            null
        }
    }

    // ==========================================================
    // 上报活动（POST /api/v1/device/report）
    // 需要 Bearer Token 鉴权。
    // coords/locationDesc 为 null 时不携带位置字段。
    // 返回 ReportOutcome（含 diag_requested）；失败时两项均为 false。
    // ==========================================================
    fun reportActivity(
        deviceUID: String,
        deviceToken: String,
        activityType: String,
        coords: Coords? = null,
        stepCount: Long = 0L,
        locationDesc: String? = null
    ): ReportOutcome {
        val url = "${AppPrefs.getServerUrl(context)}/api/v1/device/report"
        val json = JSONObject().apply {
            put("device_uid", deviceUID)
            put("activity_type", activityType)
            // Both values must be present. If only one is given, none of lat, lng or location_desc
            // is sent.
            if (coords != null && locationDesc != null) {
                put("lat", coords.lat)
                put("lng", coords.lng)
                put("location_desc", locationDesc)
            }
            // step_count and app_version are always included, so a default of 0 reaches the server
            // as 0 rather than being left out.
            put("step_count", stepCount)
            put("app_version", getAppVersion())
        }.toString()

        return try {
            val request = buildAuthRequest(url, deviceToken)
                .post(json.toRequestBody(JSON))
                .build()

            client.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    val bodyStr = response.body?.string()
                    // A success status counts as delivered even when the body is empty or not
                    // JSON; only diag_requested falls back to false. For example, a 200 with the
                    // body "OK" gives ReportOutcome(true, false).
                    val diagRequested = try {
                        JSONObject(bodyStr ?: "{}").optBoolean("diag_requested", false)
                    } catch (e: Exception) { false }
                    Log.d(TAG, "上报成功: type=$activityType diag=$diagRequested")
                    ReportOutcome(true, diagRequested)
                } else {
                    Log.w(TAG, "上报失败: ${response.code} type=$activityType")
                    ReportOutcome(false)
                }
            }
        } catch (e: Exception) {
            // Failures while building the request, such as a malformed URL, end here as well as
            // network errors.
            Log.w(TAG, "上报异常: ${e.message} type=$activityType")
            ReportOutcome(false)
        }
    }

    // ==========================================================
    // 上报推送令牌（POST /api/v1/device/report-push-token）
    // 需要 Bearer Token 鉴权。
    // ==========================================================
    fun reportPushToken(
        deviceUID: String,
        deviceToken: String,
        pushProvider: String,
        pushToken: String
    ): Boolean {
        val url = "${AppPrefs.getServerUrl(context)}/api/v1/device/report-push-token"
        val json = JSONObject().apply {
            put("device_uid", deviceUID)
            put("push_provider", pushProvider)
            put("push_token", pushToken)
        }.toString()

        return try {
            val request = buildAuthRequest(url, deviceToken)
                .post(json.toRequestBody(JSON))
                .build()

            // Only the status code decides the result, and the response body is never read.
            client.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    Log.i(TAG, "推送 token 上报成功: provider=$pushProvider")
                    true
                } else {
                    Log.w(TAG, "推送 token 上报失败: ${response.code}")
                    false
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "推送 token 上报异常: ${e.message}")
            false
        }
    }

    // ==========================================================
    // 手动签到（POST /api/v1/device/checkin）
    // 需要 Bearer Token 鉴权。
    // 返回 Pair<成功标志, 提示文字>。
    // ==========================================================
    fun manualCheckIn(
        deviceUID: String,
        deviceToken: String,
        stepCount: Long
    ): Pair<Boolean, String> {
        val url = "${AppPrefs.getServerUrl(context)}/api/v1/device/checkin"
        val json = JSONObject().apply {
            put("device_uid", deviceUID)
            put("step_count", stepCount)
            put("app_version", getAppVersion())
        }.toString()

        return try {
            val request = buildAuthRequest(url, deviceToken)
                .post(json.toRequestBody(JSON))
                .build()

            client.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    Log.i(TAG, "手动签到成功")
                    Pair(true, "已确认安全，预警已重置")
                } else {
                    // The whole body is read, but only its first 100 characters are kept, so a
                    // long error page does not flood the log or the returned message. An empty
                    // body is shown as "未知错误".
                    val errorBody = response.body?.string()?.take(100) ?: ""
                    Log.w(TAG, "手动签到失败: ${response.code} $errorBody")
                    Pair(false, "服务器返回 ${response.code}: ${errorBody.ifEmpty { "未知错误" }}")
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "手动签到异常: ${e.message}")
            // The checks run in order and the first match wins. A hypothetical message "failed to
            // connect to host" matches "host" before "connect" and gives the network-unavailable
            // text. A null message matches nothing and gives the generic text.
            val msg = when {
                e.message?.contains("timeout", ignoreCase = true) == true ->
                    "连接超时，请检查网络后重试"
                e.message?.contains("host", ignoreCase = true) == true ->
                    "网络不可用，请检查网络后重试"
                e.message?.contains("connect", ignoreCase = true) == true ->
                    "无法连接服务器，请检查网络后重试"
                else -> "网络异常，请稍后重试"
            }
            Pair(false, msg)
        }
    }

    // ==========================================================
    // 暂停监测（POST /api/v1/device/pause）
    // 需要 Bearer Token 鉴权。
    // ==========================================================
    fun pauseDevice(deviceUID: String, deviceToken: String): Boolean {
        val url = "${AppPrefs.getServerUrl(context)}/api/v1/device/pause"
        val json = JSONObject().apply { put("device_uid", deviceUID) }.toString()
        return try {
            val request = buildAuthRequest(url, deviceToken)
                .post(json.toRequestBody(JSON)).build()
            // The status code is logged for every response, but only a 2xx returns true, and the
            // body is ignored.
            client.newCall(request).execute().use { response ->
                Log.i(TAG, "暂停监测: ${response.code}")
                response.isSuccessful
            }
        } catch (e: Exception) {
            Log.w(TAG, "暂停监测异常: ${e.message}")
            false
        }
    }

    // ==========================================================
    // 恢复监测（POST /api/v1/device/resume）
    // 需要 Bearer Token 鉴权。
    // ==========================================================
    fun resumeDevice(deviceUID: String, deviceToken: String): Boolean {
        val url = "${AppPrefs.getServerUrl(context)}/api/v1/device/resume"
        // The body carries only the device UID, the same as for pause. The endpoint path alone
        // tells the two requests apart.
        val json = JSONObject().apply { put("device_uid", deviceUID) }.toString()
        return try {
            val request = buildAuthRequest(url, deviceToken)
                .post(json.toRequestBody(JSON)).build()
            client.newCall(request).execute().use { response ->
                Log.i(TAG, "恢复监测: ${response.code}")
                response.isSuccessful
            }
        } catch (e: Exception) {
            Log.w(TAG, "恢复监测异常: ${e.message}")
            false
        }
    }

    // ==========================================================
    // 心跳（POST /api/v1/device/heartbeat）
    // 返回 authorized 字段——false 表示 license 到期/未关联。
    // 同时补报最近一次活动类型和时间戳。
    // ==========================================================
    fun heartbeat(
        deviceUID: String,
        deviceToken: String,
        lastActivityType: String = "",
        lastActivityTS: Long = 0L,
        stepCount: Long = 0L
    ): HeartbeatOutcome {
        val url = "${AppPrefs.getServerUrl(context)}/api/v1/device/heartbeat"
        // Every field is sent even when left at its default, so a heartbeat with nothing to report
        // carries an empty type, a timestamp of 0 and a step count of 0.
        val json = JSONObject().apply {
            put("device_uid", deviceUID)
            put("last_activity_type", lastActivityType)
            put("last_activity_ts", lastActivityTS)
            put("step_count", stepCount)
        }.toString()

        return try {
            val request = buildAuthRequest(url, deviceToken)
                .post(json.toRequestBody(JSON))
                .build()

            client.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    val bodyStr = response.body?.string()
                    // A body that is not JSON is treated as an empty object. A 2xx heartbeat with
                    // an unreadable body therefore counts as AUTHORIZED with no diagnostic
                    // request.
                    val respJson = try {
                        JSONObject(bodyStr ?: "{}")
                    } catch (e: Exception) {
                        JSONObject()
                    }
                    // diag_requested is passed on for both authorized and unauthorized results, so
                    // a diagnostic request still reaches the caller when authorization is refused.
                    val diagRequested = respJson.optBoolean("diag_requested", false)
                    // authorized 默认 true（字段缺失视为已授权）
                    val authorized = respJson.optBoolean("authorized", true)
                    if (authorized) {
                        Log.d(TAG, "心跳成功: 授权有效 diag=$diagRequested")
                        HeartbeatOutcome(HeartbeatResult.AUTHORIZED, diagRequested)
                    } else {
                        Log.w(TAG, "心跳返回未授权（license 到期/未关联）diag=$diagRequested")
                        HeartbeatOutcome(HeartbeatResult.UNAUTHORIZED, diagRequested)
                    }
                } else if (response.code == 401 || response.code == 403) {
                    Log.w(TAG, "心跳失败: ${response.code}（Token 失效，将自动重新注册）")
                    HeartbeatOutcome(HeartbeatResult.TOKEN_INVALID)
                } else {
                    // Other statuses, such as 5xx and 429, are passing server trouble: retry later.
                    Log.w(TAG, "心跳失败: ${response.code}")
                    HeartbeatOutcome(HeartbeatResult.NETWORK_ERROR)
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "心跳网络异常: ${e.message}")
            // Exceptions map to the same NETWORK_ERROR as non-authentication server errors, so the
            // caller sees no difference between the two.
            HeartbeatOutcome(HeartbeatResult.NETWORK_ERROR)
        }
    }

    // ==========================================================
    // 上报诊断包（POST /api/v1/device/diag）
    // 需要 Bearer Token 鉴权。
    // 返回 true 表示上报成功，false 表示网络异常或服务端返回错误。
    // ==========================================================
    fun reportDiag(
        deviceUID: String,
        deviceToken: String,
        payload: JSONObject
    ): Boolean {
        // The payload is serialized exactly as passed in; nothing is added to it here.
        val url = "${AppPrefs.getServerUrl(context)}/api/v1/device/diag"
        return try {
            val request = buildAuthRequest(url, deviceToken)
                .post(payload.toString().toRequestBody(JSON))
                .build()
            client.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    Log.i(TAG, "诊断包上报成功")
                    true
                } else {
                    Log.w(TAG, "诊断包上报失败: ${response.code}")
                    false
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "诊断包上报异常: ${e.message}")
            false
        }
    }
}
