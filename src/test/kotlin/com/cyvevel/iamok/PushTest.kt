package com.cyvevel.iamok

import android.content.Intent
import android.os.Looper
import backend.BackendServer
import com.cyvevel.iamok.push.HonorPushService
import com.cyvevel.iamok.push.HuaweiPushService
import com.cyvevel.iamok.push.PushProviderFactory
import com.hihonor.push.sdk.HonorPushDataMsg
import com.huawei.hms.push.RemoteMessage
import com.xiaomi.mipush.sdk.MiPushClient
import com.xiaomi.mipush.sdk.PushMessageReceiver
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class PushTest {
    private lateinit var server: BackendServer
    private val app get() = TestSupport.app

    @Before fun setUp() {
        server = TestSupport.backend()
    }

    /**
     * Each test gets its own server from setUp, and it is stopped here.
     */
    @After fun tearDown() = server.stop()

    /**
     * Runs only the tasks already due on the main looper; it does not advance time.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Sends the broadcast the Xiaomi receiver listens for, limited to this package, with the
     * pass-through type and the JSON as content; idle() then delivers it on the main looper.
     */
    private fun passThrough(json: String) {
        app.sendBroadcast(Intent(PushMessageReceiver.ACTION).setPackage(app.packageName)
            .putExtra(PushMessageReceiver.EXTRA_TYPE, PushMessageReceiver.TYPE_PASS_THROUGH)
            .putExtra(PushMessageReceiver.EXTRA_CONTENT, json))
        idle()
    }

    @Test fun xiaomiRegIdIsStoredAndReportedOnceTheDeviceIsRegistered() {
        // With the manufacturer set to Xiaomi, init stores a Xiaomi reg id and the "xiaomi"
        // provider, as checked below.
        ShadowBuild.setManufacturer("Xiaomi")
        PushProviderFactory.init(app)
        idle()
        val regId = MiPushClient.getRegId(app)
        assertEquals(regId, AppPrefs.getPushToken(app))
        assertEquals("xiaomi", AppPrefs.getPushProvider(app))
        // Before the device registers, the token is only cached locally.
        assertTrue("not registered yet: nothing sent", server.received("report-push-token").isEmpty())

        val reg = TestSupport.registerDevice()
        // reportCachedToken sends the cached token now that a device exists; the wait watches the
        // reported flag in prefs, not the server log.
        PushProviderFactory.create().reportCachedToken(app)
        TestSupport.waitFor("token report") { AppPrefs.isPushTokenReported(app) }
        assertEquals(regId, server.device(reg.deviceUID).pushToken)
        assertEquals("xiaomi", server.device(reg.deviceUID).pushProvider)
    }

    @Test fun xiaomiWakeupStartsTheServiceAndReportsWakeupAndGrownSteps() {
        TestSupport.registerDevice()
        // The stored count of 1200 against a reading of 1500 means 300 new steps, so a STEP report
        // follows the WAKEUP report, and both carry 1500.
        AppPrefs.setLastStepCount(app, 1200)
        TestSupport.stepCounterReads(1500f)
        passThrough("""{"action":"wakeup"}""")
        assertEquals(MonitorService.ACTION_START, shadowOf(app).nextStartedService.action)
        TestSupport.waitFor("WAKEUP and STEP") { server.received("report").size == 2 }
        val reports = server.received("report").map { it.body.getString("activity_type") to it.body.getLong("step_count") }
        // Compared as a set because the two reports may arrive in either order.
        assertEquals(setOf("WAKEUP" to 1500L, "STEP" to 1500L), reports.toSet())
    }

    @Test fun xiaomiWakeupWithoutNewStepsReportsWakeupOnly() {
        TestSupport.registerDevice()
        // The stored count equals the reading (1500), so there is no growth and no STEP report.
        AppPrefs.setLastStepCount(app, 1500)
        TestSupport.stepCounterReads(1500f)
        passThrough("""{"action":"wakeup"}""")
        TestSupport.waitFor("WAKEUP") { server.received("report").isNotEmpty() }
        // Gives any later report time to arrive before the exact single-item list is checked.
        Thread.sleep(300)
        assertEquals(listOf("WAKEUP"), server.received("report").map { it.body.getString("activity_type") })
    }

    @Test fun xiaomiDiagPostsTheDiagnosticsPackage() {
        TestSupport.registerDevice()
        passThrough("""{"action":"diag"}""")
        TestSupport.waitFor("diag") { server.received("diag").isNotEmpty() }
        val diag = server.received("diag").single()
        // The diagnostics are tagged with the stored device UID and carry the monitor mode from
        // prefs.
        assertEquals(AppPrefs.getDeviceUID(app), diag.uid)
        assertEquals(AppPrefs.getMonitorMode(app), diag.body.getString("monitor_mode"))
    }

    @Test fun huaweiServiceReportsANewTokenAndAnswersDiag() {
        val reg = TestSupport.registerDevice()
        // create() runs only onCreate; the SDK callbacks are then called directly, as the push SDK
        // would call them.
        val service = Robolectric.buildService(HuaweiPushService::class.java).create().get()
        service.onNewToken("hms-token-1")
        TestSupport.waitFor("token report") { AppPrefs.isPushTokenReported(app) }
        assertEquals("huawei", server.device(reg.deviceUID).pushProvider)
        assertEquals("hms-token-1", server.device(reg.deviceUID).pushToken)
        // Sends the same diag JSON as the Xiaomi test, carried in Huawei's message type.
        service.onMessageReceived(RemoteMessage("""{"action":"diag"}"""))
        TestSupport.waitFor("diag") { server.received("diag").isNotEmpty() }
    }

    @Test fun honorServiceReportsANewTokenAndAnswersDiag() {
        val reg = TestSupport.registerDevice()
        val service = Robolectric.buildService(HonorPushService::class.java).create().get()
        service.onNewToken("honor-token-1")
        TestSupport.waitFor("token report") { AppPrefs.isPushTokenReported(app) }
        assertEquals("honor", server.device(reg.deviceUID).pushProvider)
        assertEquals("honor-token-1", server.device(reg.deviceUID).pushToken)
        // Sends the same diag payload, this time in Honor's message type.
        service.onMessageReceived(HonorPushDataMsg("""{"action":"diag"}"""))
        TestSupport.waitFor("diag") { server.received("diag").isNotEmpty() }
    }
}
