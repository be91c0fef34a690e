/*
 * Checks rules that need no backend: which NFC intents count as a check-in tag, and how RomUtils
 * maps manufacturer and brand to a ROM type and its auto-start settings intent. Robolectric
 * supplies the NFC record classes and the Build values that ShadowBuild sets.
 */
package com.cyvevel.iamok

import android.content.Intent
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * Wraps the records in one NDEF message on an intent with the given action, by default
     * NDEF_DISCOVERED; no target class is set because isCheckinTag reads only the intent.
     */
    private fun tag(vararg records: NdefRecord, action: String = NfcAdapter.ACTION_NDEF_DISCOVERED) =
        Intent(action).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, arrayOf(NdefMessage(records)))

    @Test fun onlyTheExactCheckinUriIsACheckinTag() {
        assertTrue(NfcHelper.isCheckinTag(tag(NdefRecord.createUri("iamok://checkin"))))
        // A smart poster whose payload is a nested message holding the URI is also accepted, so
        // the check looks inside smart posters.
        val poster = NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_SMART_POSTER, ByteArray(0),
            NdefMessage(NdefRecord.createUri("iamok://checkin")).toByteArray())
        assertTrue(NfcHelper.isCheckinTag(tag(poster)))

        // A trailing slash is rejected, so the URI has to match exactly.
        assertFalse(NfcHelper.isCheckinTag(tag(NdefRecord.createUri("iamok://checkin/"))))
        assertFalse(NfcHelper.isCheckinTag(tag(NdefRecord.createUri("https://www.iamok.example"))))
        // The same URI under TAG_DISCOVERED is rejected, so the action matters as well.
        assertFalse(NfcHelper.isCheckinTag(tag(NdefRecord.createUri("iamok://checkin"), action = NfcAdapter.ACTION_TAG_DISCOVERED)))
        // An intent with no messages extra gives false instead of failing.
        assertFalse(NfcHelper.isCheckinTag(Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)))
    }

    @Test fun romIsDetectedFromManufacturerAndBrandAndPicksTheAutoStartScreen() {
        val app = TestSupport.app
        ShadowBuild.setManufacturer("Xiaomi"); ShadowBuild.setBrand("Redmi")
        assertEquals(RomUtils.RomType.XIAOMI, RomUtils.detectRom())
        // The Redmi brand still counts as Xiaomi, and its auto-start intent targets a component in
        // com.miui.securitycenter.
        assertEquals("com.miui.securitycenter", RomUtils.getAutoStartSettingIntent(app).component!!.packageName)
        ShadowBuild.setManufacturer("HUAWEI"); ShadowBuild.setBrand("HONOR")
        // The HUAWEI manufacturer with the HONOR brand gives HONOR, so the brand separates the
        // two.
        assertEquals(RomUtils.RomType.HONOR, RomUtils.detectRom())
        ShadowBuild.setBrand("HUAWEI")
        assertEquals(RomUtils.RomType.HUAWEI, RomUtils.detectRom())
        ShadowBuild.setManufacturer("Google"); ShadowBuild.setBrand("google")
        assertEquals(RomUtils.RomType.OTHER, RomUtils.detectRom())
        // An unknown ROM falls back to the app details screen for this package.
        val other = RomUtils.getAutoStartSettingIntent(app)
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, other.action)
        assertEquals("package:com.cyvevel.iamok", other.dataString)
    }
}
