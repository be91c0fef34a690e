/*
 * Recognises check-in NFC tags. isCheckinTag takes the NDEF messages from an NDEF_DISCOVERED
 * intent and passes each record to parseUri. A tag matches if any record's URI equals CHECKIN_URI
 * exactly. Well-known URI records are decoded through the prefix table and smart posters are
 * searched recursively. Absolute-URI records are read as UTF-8 payload text. The two adapter
 * checks report whether NFC exists and is switched on.
 */
package com.cyvevel.iamok

import android.content.Intent
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.content.Context
import android.os.Build
import android.os.Parcelable
import android.util.Log

import java.nio.charset.StandardCharsets

// NFC 读取工具，用于读取 NDEF 标签并判断是否为签到标签。
object NfcHelper {

    private const val TAG = "NfcHelper"

    // 签到用的统一 URI 格式，用于 NFC 标签匹配。
    const val CHECKIN_SCHEME = "iamok"
    const val CHECKIN_HOST = "checkin"
    /**
     * Compared with == against the parsed URI, so a trailing slash, a path, a query or different
     * letter case does not match.
     */
    const val CHECKIN_URI = "$CHECKIN_SCHEME://$CHECKIN_HOST"

    // 判断设备是否支持 NFC。
    fun isNfcSupported(context: Context): Boolean =
        NfcAdapter.getDefaultAdapter(context) != null

    /**
     * False both when the device has no adapter and when NFC is switched off.
     */
    fun isNfcEnabled(context: Context): Boolean = NfcAdapter.getDefaultAdapter(context)?.isEnabled == true

    // 从 NFC 相关 Intent 中解析 URI，判断是否为签到标签。
    fun isCheckinTag(intent: Intent?): Boolean {
        if (intent == null) return false
        // Only NDEF_DISCOVERED intents are inspected; every other action, including
        // TECH_DISCOVERED and TAG_DISCOVERED, yields false.
        return when (intent.action) {
            NfcAdapter.ACTION_NDEF_DISCOVERED -> {
                // On API 33 and above, the typed overload replaces the deprecated untyped one.
                val msgs: Array<out Parcelable>? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, NdefMessage::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES)
                }
                if (msgs == null) return false
                // One matching record in any message is enough; items that are not NdefMessage
                // count as non-matching.
                msgs.any { msg ->
                    (msg as? NdefMessage)?.records?.any { parseUri(it) == CHECKIN_URI } ?: false
                }
            }
            else -> false
        }
    }

    // 解析 NDEF 记录中的 URI（支持标准 URI 记录、智能海报与绝对 URI）。
    private fun parseUri(record: NdefRecord): String? {
        return try {
            when (record.tnf.toInt()) {
                NdefRecord.TNF_WELL_KNOWN.toInt() -> {
                    if (record.type.contentEquals(NdefRecord.RTD_URI)) {
                        parseWellKnownUri(record.payload)
                    } else if (record.type.contentEquals(NdefRecord.RTD_SMART_POSTER)) {
                        // 智能海报：尝试递归解析其中的 URI 记录
                        val nested = NdefMessage(record.payload).records
                        // Nested records go back through parseUri, so posters inside posters work,
                        // and the first non-null URI wins.
                        nested.mapNotNull { parseUri(it) }.firstOrNull()
                    } else null
                }
                NdefRecord.TNF_ABSOLUTE_URI.toInt() -> {
                    String(record.payload, StandardCharsets.UTF_8).trim()
                }
                else -> null
            }
        } catch (e: Exception) {
            // Any parse failure, such as a malformed poster payload, is logged and turns into
            // null, so that record just does not match.
            Log.w(TAG, "解析 NdefRecord URI 失败: ${e.message}")
            null
        }
    }

    // 根据 NDEF Well Known URI 规范解码，处理关键字前缀与 UTF-8 内容。
    private fun parseWellKnownUri(payload: ByteArray): String {
        // Returning early avoids reading a missing first byte.
        if (payload.isEmpty()) return ""
        val prefix = URI_PREFIXES.getOrNull(payload[0].toInt() and 0xFF).orEmpty()
        return prefix + String(payload, 1, payload.size - 1, StandardCharsets.UTF_8)
    }

    // NDEF URI Identifier Code 对应前缀表。
    private val URI_PREFIXES = listOf(
        "",
        "http://www.",
        "https://www.",
        "http://",
        "https://",
        "tel:",
        "mailto:",
        "ftp://anonymous@",
        "ftp://",
        "ftps://",
        "sftp://",
        "smb://",
        "nfs://",
        "ftp://",
        "dav://",
        "news:",
        "telnet://",
        "imap:",
        "rtsp://",
        "urn:",
        "pop:",
        "sip:",
        "sips:",
        "tftp:",
        "btspp://",
    )
}
