/*
 * Keeps a process-wide, capped list of timestamped events in memory and mirrors it to a JSON array
 * file in the app's external files directory. init must run once with a Context to find the file
 * and seed the list from it; until then, add and clear only touch memory. Each add updates the
 * observable StateFlow first and then rewrites the whole file. That rewrite re-reads the file
 * rather than serialising the in-memory list.
 */
package com.cyvevel.iamok

import android.content.Context
import android.util.Log
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONArray
import org.json.JSONObject

/**
 * 事件日志存储（内部持久化）
 *
 * 写入路径：Context.getExternalFilesDir(null)/event_log.json
 *
 * ── 内存上限 ────────────────────────────────────────────────────────────────
 * 内存保留最近 MAX_LOGS 条（200 条），超出时截断最旧的
 * 文件每次 add() 都全量重写
 */
object EventLogStore {

    private const val TAG = "EventLogStore"
    private const val FILE_NAME = "event_log.json"
    private const val MAX_LOGS = 200

    /**
     * Changed only through update or whole-value assignment, so collectors of events always see a
     * complete list with the newest entry last.
     */
    private val _events = MutableStateFlow<List<EventLog>>(emptyList())
    val events: StateFlow<List<EventLog>> = _events.asStateFlow()

    private var logFile: File? = null
    /**
     * Checked once outside the lock as a fast path and again inside it, so concurrent first calls
     * load the file only once.
     */
    private var initialized = false

    /**
     * 初始化
     *
     * 找不到存储目录时降级为纯内存模式，不影响核心功能。
     */
    fun init(context: Context) {
        if (initialized) return
        synchronized(this) {
            if (initialized) return
            try {
                // getExternalFilesDir：/sdcard/Android/data/{包名}/files/，应用删除后清除
                val dir = context.getExternalFilesDir(null) ?: return
                logFile = File(dir, FILE_NAME)
                loadFromFile()
                initialized = true
                Log.i(TAG, "初始化完成，加载 ${_events.value.size} 条历史日志")
            } catch (e: Exception) {
                Log.e(TAG, "初始化失败，降级为纯内存模式", e)
                // Set even on failure, so the store keeps working in memory and init is not
                // retried.
                initialized = true
            }
        }
    }

    /** 添加事件（线程安全，自动持久化） */
    fun add(type: String, detail: String) {
        val entry = EventLog(System.currentTimeMillis(), type, detail)
        // Appends, then keeps the last MAX_LOGS; with 200 entries the new one makes 201 and the
        // oldest is dropped.
        _events.update { logs -> (logs + entry).takeLast(MAX_LOGS) }
        appendToFile(entry)
    }

    /** 清空日志（内存 + 文件） */
    fun clear() {
        _events.value = emptyList()
        // Overwrites the file with an empty array; any write error is swallowed.
        runCatching { logFile?.writeText("[]") }
    }

    // ── 私有：加载 ────────────────────────────────────────────────────────────

    private fun loadFromFile() {
        val file = logFile ?: return
        if (!file.exists()) return
        runCatching {
            val text = file.readText()
            // This return leaves loadFromFile itself, because runCatching is inline.
            if (text.isBlank()) return
            val array = JSONArray(text)
            val loaded = mutableListOf<EventLog>()
            for (i in 0 until array.length()) {
                // Missing fields fall back to 0 or an empty string, but a non-object element
                // throws and aborts the whole load, so nothing is loaded.
                val obj = array.getJSONObject(i)
                loaded.add(
                    EventLog(
                        timestamp = obj.optLong("ts", 0L),
                        type      = obj.optString("type", ""),
                        detail    = obj.optString("detail", "")
                    )
                )
            }
            // An empty array leaves the current list as it is rather than replacing it.
            if (loaded.isNotEmpty()) {
                _events.value = loaded.takeLast(MAX_LOGS)
            }
        }.onFailure {
            Log.e(TAG, "加载历史日志失败，将重新开始", it)
        }
    }

    // ── 私有：追加写入 ────────────────────────────────────────────────────────

    /**
     * 读现有文件 → 追加新条目 → 截断到 MAX_LOGS → 全量重写
     */
    @Synchronized
    private fun appendToFile(entry: EventLog) {
        val file = logFile ?: return
        runCatching {
            val array = if (file.exists()) {
                // An unreadable or malformed file is treated as empty, so this write replaces it
                // with just the new entry.
                runCatching { JSONArray(file.readText()) }.getOrNull() ?: JSONArray()
            } else {
                JSONArray()
            }
            array.put(JSONObject().apply {
                put("ts",     entry.timestamp)
                put("type",   entry.type)
                put("detail", entry.detail)
            })
            // 截断到 MAX_LOGS（从头删除最旧的）
            val final = if (array.length() > MAX_LOGS) {
                JSONArray().apply {
                    // Copies only the last MAX_LOGS elements; with 201 entries i runs from 1 until
                    // 201, which skips index 0.
                    for (i in (array.length() - MAX_LOGS) until array.length()) {
                        put(array.get(i))
                    }
                }
            } else array
            file.writeText(final.toString())
        }.onFailure {
            Log.e(TAG, "写入事件日志文件失败", it)
        }
    }
}
