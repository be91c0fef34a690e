package com.cyvevel.iamok

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.os.Vibrator
import android.provider.Settings
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import backend.BackendServer
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class MainActivityTest {
    /**
     * An empty compose rule sets no content of its own; it attaches to whatever Compose hierarchy
     * the launched activity shows, so rule queries only work after launch.
     */
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * lateinit because setUp creates a new server per test; a test may stop it and start a
     * replacement on the same port, and tearDown stops whichever instance is current.
     */
    private lateinit var server: BackendServer
    /**
     * A getter, so each access reads the application Robolectric set up for the running test.
     */
    private val app get() = TestSupport.app

    @Before fun setUp() {
        // Must run before any launch, since backend() sets the server URL the activity will call
        // and clears the event log that tests inspect.
        server = TestSupport.backend()
        // no guides unless a test asks for them
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        AppPrefs.getPrefs(app).edit().putBoolean("auto_start_guided", true).commit()
    }

    /**
     * Holds every controller made by launch so tearDown can close them; without this, activities
     * from one test would stay alive into the next.
     */
    private val activities = mutableListOf<ActivityController<*>>()

    @After fun tearDown() {
        // Follows the order the system uses when it closes an activity: pause, then stop, then
        // destroy.
        activities.forEach { it.pause().stop().destroy() }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))   // lets a shown toast expire
        server.stop()
    }

    /**
     * Defaults to a plain launch intent, and the NFC test passes its own; setup() runs create,
     * start, resume and visible, so the first frame is composed when this returns.
     */
    private fun launch(intent: Intent = Intent(app, MainActivity::class.java)): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { activities += it }

    /**
     * Polls the semantics tree for up to 20 seconds until some node's text contains the given
     * string as a substring; unlike onNodeWithText, it tolerates zero or several matches while
     * waiting, and it throws on timeout.
     */
    private fun waitForText(text: String) = rule.waitUntil(20_000) {
        rule.onAllNodes(androidx.compose.ui.test.hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test fun agreeingToPrivacyRegistersAndShowsThePairingCode() {
        launch()
        rule.onNodeWithText("隐私政策").assertExists()
        rule.onNodeWithText("同意").performClick()
        waitForText("配对码")
        assertTrue(AppPrefs.hasAgreedPrivacy(app))
        // The stored UID looks up the server's own record, so the shown code and the stored token
        // are compared with what the server issued rather than with fixed values.
        val uid = AppPrefs.getDeviceUID(app)!!
        rule.onNodeWithText(server.device(uid).code).assertExists()
        assertEquals(server.device(uid).token, AppPrefs.getDeviceToken(app))
    }

    @Test fun decliningPrivacyClosesTheTask() {
        val activity = launch().get()
        rule.onNodeWithText("不同意").performClick()
        // isFinishing turns true as soon as finish() is called, before destroy runs.
        assertTrue(activity.isFinishing)
        assertTrue(!AppPrefs.hasAgreedPrivacy(app))
    }

    @Test fun registrationFailureOffersRetryThatRegistersOnceTheServerIsUp() {
        // The port is kept so the replacement server answers at the URL already stored in the
        // app's settings; port 0 would pick a new port the app does not know.
        val port = server.port()
        server.stop()
        // Agreement is preset so the launch goes straight to registration with no privacy dialog.
        AppPrefs.setPrivacyAgreed(app, true)
        launch()
        waitForText("重试")
        assertTrue(!AppPrefs.isRegistered(app))
        server = BackendServer.start(port)
        rule.onNodeWithText("重试").performClick()
        waitForText("配对码")
        rule.onNodeWithText(AppPrefs.getPairingCode(app)!!).assertExists()
        // The failed attempt went to the stopped server, so this log holds only what the retry
        // sent: exactly one register call.
        assertEquals(1, server.received("register").size)
    }

    @Test fun checkInSucceedsCountsAndASecondOneIsRefusedByTheCooldown() {
        TestSupport.registerDevice()
        launch()
        rule.onNodeWithText("我很好").performClick()
        waitForText("签到成功")
        assertEquals(1, AppPrefs.getCheckinCountToday(app))
        assertEquals(200, server.received("checkin").single().status)
        waitForText("我很好")
        // After one successful check-in the label shows 4, which is one less than the limit of 5
        // named in the next test's message.
        rule.onNodeWithText("今日还可签到 4 次").assertExists()
        // The second press comes right away, inside the cooldown, so it is refused with a toast
        // and no second request reaches the server.
        rule.onNodeWithText("我很好").performClick()
        assertEquals("签到太频繁，请 30 分钟后再试", ShadowToast.getTextOfLatestToast())
        assertEquals(1, server.received("checkin").size)
    }

    @Test fun checkInAfterTheDailyLimitIsRefused() {
        TestSupport.registerDevice()
        // Fills the day's counter up to the limit directly in prefs, so no server call is
        // involved.
        repeat(AppPrefs.CHECKIN_DAILY_LIMIT) { AppPrefs.incrementCheckinCount(app) }
        AppPrefs.getPrefs(app).edit().putLong("last_checkin_ts", 0L).commit()   // cooldown over
        launch()
        rule.onNodeWithText("我很好").performClick()
        assertEquals("今日签到已达上限（5 次）", ShadowToast.getTextOfLatestToast())
        // The limit is checked before any request is made, so the server log stays empty.
        assertTrue(server.received("checkin").isEmpty())
    }

    @Test fun checkInWithTheServerDownShowsErrorVibratesAndNotifies() {
        TestSupport.registerDevice()
        server.stop()
        launch()
        rule.onNodeWithText("我很好").performClick()
        waitForText("签到失败")
        // A failed check-in does not count toward the day, but it still starts the cooldown.
        assertEquals(0, AppPrefs.getCheckinCountToday(app))
        assertTrue(AppPrefs.remainingCooldownMs(app) > 0)
        // Counts entries equal to 150 ms in the last vibration pattern; there must be exactly
        // three.
        assertEquals(3, shadowOf(app.getSystemService(Vibrator::class.java)).pattern.count { it == 150L })
        waitForText("我很好")   // the notification follows the two seconds the error is shown
        // single() also asserts that exactly one notification was posted.
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("无法连接服务器，请检查网络后重试", notification.extras.getString(Notification.EXTRA_TEXT))
    }

    @Test fun checkInWithATokenTheServerNoLongerKnowsRegistersAgainAndSucceeds() {
        TestSupport.registerDevice()
        ApiClient(app).register(AppPrefs.getAndroidId(app))   // the server hands out a new token; the app's is stale
        launch()
        rule.onNodeWithText("我很好").performClick()
        waitForText("签到成功")
        // The 401 for the stale token followed by a 200 shows the app re-registered and retried
        // the check-in once on its own.
        assertEquals(listOf(401, 200), server.received("checkin").map { it.status })
        assertEquals(server.device(AppPrefs.getDeviceUID(app)!!).token, AppPrefs.getDeviceToken(app))
        assertTrue(EventLogStore.events.value.any { it.detail.startsWith("自动重新注册成功") })
        // Only the successful retry is counted.
        assertEquals(1, AppPrefs.getCheckinCountToday(app))
    }

    /**
     * Builds the intent a tag dispatch would deliver: NDEF_DISCOVERED aimed at MainActivity,
     * carrying one message with the check-in URI record.
     */
    private fun nfcIntent() = Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).setClass(app, MainActivity::class.java)
        .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, arrayOf(NdefMessage(NdefRecord.createUri(NfcHelper.CHECKIN_URI))))

    /**
     * Covers both ways a tag reaches the app: as the launch intent, and as a new intent to the
     * running activity.
     */
    @Test fun nfcTagChecksInAtLaunchAndThroughOnNewIntent() {
        TestSupport.registerDevice()
        val controller = launch(nfcIntent())
        waitForText("签到成功，预警已重置")
        assertEquals(1, server.received("checkin").size)
        // Dismisses the result so the second wait cannot be met by the first result's text.
        rule.onNodeWithText("好的").performClick()
        rule.onNodeWithText("签到成功，预警已重置").assertDoesNotExist()

        AppPrefs.getPrefs(app).edit().putLong("last_checkin_ts", 0L).commit()   // half an hour later
        // Delivers the intent to the existing activity instead of creating a new one.
        controller.newIntent(nfcIntent())
        waitForText("签到成功，预警已重置")
        assertEquals(2, server.received("checkin").size)
        assertEquals(2, AppPrefs.getCheckinCountToday(app))
    }

    @Test fun settingsSheetSwitchesModesAndOpensTheEventLog() {
        TestSupport.registerDevice()
        val activity = launch().get()
        shadowOf(app).clearStartedServices()   // the launch's own auto-start
        rule.waitForIdle()
        TestSupport.screenshot(activity, "main")
        rule.onNodeWithContentDescription("设置").performClick()
        rule.waitForIdle()
        TestSupport.screenshot(activity, "sheet")

        rule.onNodeWithText("暂停监测").performClick()
        // peekNextStartedService leaves the intent queued; waitFor keeps the main looper running
        // until the app has asked for a service start.
        TestSupport.waitFor("pause") { shadowOf(app).peekNextStartedService() != null }
        assertTrue(server.device(AppPrefs.getDeviceUID(app)!!).paused)
        assertTrue(AppPrefs.isMonitorPaused(app))
        // nextStartedService removes the intent from the queue, so the resume wait below can only
        // be met by a new start.
        assertEquals(MonitorService.ACTION_PAUSE_REPORT, shadowOf(app).nextStartedService.action)

        rule.onNodeWithText("全功能监测").performClick()
        TestSupport.waitFor("resume") { shadowOf(app).peekNextStartedService() != null }
        assertEquals(AppPrefs.MONITOR_MODE_FULL, AppPrefs.getMonitorMode(app))
        assertTrue(!server.device(AppPrefs.getDeviceUID(app)!!).paused)
        assertEquals(MonitorService.ACTION_START, shadowOf(app).nextStartedService.action)

        // The DIAG entry is added only to show that the log list leaves it out.
        EventLogStore.add("DIAG", "诊断不显示")
        EventLogStore.add("CHECKIN", "最新一条")
        rule.onNodeWithText("事件日志").performClick()
        // Robolectric records started activities without running them, so the captured intent is
        // built into an activity here.
        val log = Robolectric.buildActivity(EventLogListActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        rule.waitForIdle()
        TestSupport.screenshot(log, "event_log")
        val newest = rule.onNodeWithText("最新一条").fetchSemanticsNode().positionInRoot.y
        val older = rule.onNodeWithText("切换到暂停模式").fetchSemanticsNode().positionInRoot.y
        // Positions are in pixels; 64 dp times the density gives the lowest allowed y, so the
        // newest entry must sit above the older one and below that top bar height.
        assertTrue("newest first, below the top bar", newest < older && newest >= 64 * log.resources.displayMetrics.density)
        rule.onNodeWithText("诊断不显示").assertDoesNotExist()
    }

    @Test fun guideDialogsOpenTheirSettingsAndAreRescheduledOnReturn() {
        // Clearing the guided flag and refusing exact alarms brings both guides back; fine
        // location is granted but background location is not, which leaves the background-location
        // guide to show last.
        AppPrefs.getPrefs(app).edit().putBoolean("auto_start_guided", false).commit()
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        TestSupport.registerDevice()
        val controller = launch()

        rule.onNodeWithText("允许自启动").assertExists()
        rule.onNodeWithText("去设置").performClick()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).nextStartedActivity.action)
        // Pressing the button marks the auto-start guide as done, so it does not come back.
        assertTrue(AppPrefs.getPrefs(app).getBoolean("auto_start_guided", false))

        rule.onNodeWithText("允许精确闹钟").assertExists()
        rule.onNodeWithText("去设置").performClick()
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(app).nextStartedActivity.action)
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        // pause().resume() stands in for returning from the settings screen; the exact-alarm check
        // on resume then schedules the heartbeat and logs it.
        controller.pause().resume()
        assertTrue(AppPrefs.getNextHeartbeatAt(app) > 0)
        assertTrue(EventLogStore.events.value.any { it.detail.startsWith("精确闹钟已开启") })

        rule.onNodeWithText("后台位置").assertExists()
        rule.onNodeWithText("去设置").performClick()
        // The background-location guide opens the settings page for this package.
        assertEquals("package:com.cyvevel.iamok", shadowOf(app).nextStartedActivity.dataString)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        controller.pause().resume()
        // With the permission granted, the next resume no longer shows the guide.
        rule.onNodeWithText("后台位置").assertDoesNotExist()
        assertTrue(EventLogStore.events.value.any { it.detail.startsWith("后台位置已开启") })
    }
}
