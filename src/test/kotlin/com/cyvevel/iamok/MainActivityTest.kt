package com.cyvevel.iamok

import android.content.Intent
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import backend.BackendServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlarmManager

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class MainActivityTest {
    @get:Rule val rule = createEmptyComposeRule()
    private lateinit var server: BackendServer
    private val app get() = TestSupport.app

    @Before fun setUp() {
        server = TestSupport.backend()
        // no guides unless a test asks for them
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        AppPrefs.getPrefs(app).edit().putBoolean("auto_start_guided", true).commit()
    }

    @After fun tearDown() = server.stop()

    private fun launch(intent: Intent = Intent(app, MainActivity::class.java)): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    private fun waitForText(text: String) = rule.waitUntil(20_000) {
        rule.onAllNodes(androidx.compose.ui.test.hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test fun agreeingToPrivacyRegistersAndShowsThePairingCode() {
        launch()
        rule.onNodeWithText("隐私政策").assertExists()
        rule.onNodeWithText("同意").performClick()
        waitForText("配对码")
        assertTrue(AppPrefs.hasAgreedPrivacy(app))
        val uid = AppPrefs.getDeviceUID(app)!!
        rule.onNodeWithText(server.device(uid).code).assertExists()
        assertEquals(server.device(uid).token, AppPrefs.getDeviceToken(app))
    }

    @Test fun decliningPrivacyClosesTheTask() {
        val activity = launch().get()
        rule.onNodeWithText("不同意").performClick()
        assertTrue(activity.isFinishing)
        assertTrue(!AppPrefs.hasAgreedPrivacy(app))
    }
}
