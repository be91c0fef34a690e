/*
 * Robolectric tests that run the service, the heartbeat and watchdog alarms, and the boot
 * receivers against an in-process BackendServer. Every test starts the backend and registers the
 * device. Started services are collected so that tearDown destroys them and the static running
 * flag falls back. Beats run on their own threads, so the tests poll with TestSupport.waitFor;
 * broadcasts and alarms go through the main looper and need idle().
 */
package com.cyvevel.iamok

import android.Manifest
import android.app.AlarmManager
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import backend.BackendServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class BackgroundJobsTest {
    private lateinit var server: BackendServer
    private val app get() = TestSupport.app
    /**
     * A shadow of the AlarmManager, used to list and fire scheduled alarms.
     */
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val services = mutableListOf<ServiceController<MonitorService>>()

    @Before fun setUp() {
        server = TestSupport.backend()
        TestSupport.registerDevice()
    }

    @After fun tearDown() {
        services.forEach { it.destroy() }
        server.stop()
    }

    /**
     * Drives create and onStartCommand directly on the test thread with the given action.
     */
    private fun startService(action: String) = Robolectric.buildService(
        MonitorService::class.java, Intent(app, MonitorService::class.java).setAction(action)
    ).create().startCommand(0, 1).also { services += it }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Takes the most recent scheduled alarm whose PendingIntent carries the given action.
     */
    private fun alarmFor(action: String) = alarms.scheduledAlarms.lastOrNull {
        shadowOf(it.operation).savedIntent.action == action
    }

    @Test fun startMonitorGoesForegroundBeatsAndKeepsTheServersRefusal() {
        val uid = AppPrefs.getDeviceUID(app)!!
        // The backend is told to ask this device for diagnostics, so the heartbeat's answer flags
        // diag_requested.
        server.requestDiag(uid)
        val service = startService(MonitorService.ACTION_START)

        val notification = shadowOf(service.get()).lastForegroundNotification
        assertNotNull(notification)
        assertTrue(notification.flags and android.app.Notification.FLAG_ONGOING_EVENT != 0)
        assertTrue(MonitorService.isServiceRunning())
        assertTrue(AppPrefs.isMonitoring(app))
        assertNotNull(alarmFor(HeartbeatReceiver.ACTION_HEARTBEAT_ALARM))

        TestSupport.waitFor("the beat") { AppPrefs.getLastHeartbeat(app) > 0 }
        assertEquals(uid, server.received("heartbeat").single().uid)
        // A freshly registered device that no guardian has linked is expected to be refused
        // authorization, which also sets unauthorizedSince.
        assertFalse(AppPrefs.isAuthorized(app))
        assertTrue(AppPrefs.getUnauthorizedSince(app) > 0)
        // diag_requested in the heartbeat's answer sends the diagnostics package
        assertEquals(1, server.received("diag").size)

        // Destroyed here to check the watchdog restart; the list is cleared so tearDown does not
        // destroy it again.
        service.destroy()
        services.clear()
        assertFalse(MonitorService.isServiceRunning())
        assertNotNull("watchdog restart", alarmFor("com.cyvevel.iamok.WATCHDOG_RESTART"))
    }

    @Test fun heartbeatWithGrownStepsReportsThemWithThePlace() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Snapshot 100 and a sensor reading of 150 give a growth of 50, which triggers a STEP
        // report with step_count 150.
        AppPrefs.setLastStepCount(app, 100)
        AppPrefs.setCachedAddr(app, 31.2304, 121.4737, "上海市黄浦区")
        TestSupport.stepCounterReads(150f)
        startService(MonitorService.ACTION_HEARTBEAT)
        val lm = shadowOf(app.getSystemService(LocationManager::class.java))
        TestSupport.waitFor("the STEP report") {
            // The fix is simulated again on each poll, so a location request made at any point
            // during the beat gets one; the test expects the cached address to be used for a point
            // this close to the cached one.
            lm.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 31.2305; longitude = 121.4738 })
            server.received("heartbeat").isNotEmpty()
        }
        val report = server.received("report").single().body
        assertEquals("STEP", report.getString("activity_type"))
        assertEquals(150L, report.getLong("step_count"))
        assertEquals(31.2305, report.getDouble("lat"), 1e-9)
        assertEquals(121.4738, report.getDouble("lng"), 1e-9)
        assertEquals("上海市黄浦区", report.getString("location_desc"))
        val beat = server.received("heartbeat").single().body
        assertEquals("STEP", beat.getString("last_activity_type"))
        assertTrue(beat.getLong("last_activity_ts") > 0)
        assertEquals(150L, AppPrefs.getLastStepCount(app))
    }

    @Test fun reportsStopAfterPauseReportButBeatsGoOn() {
        val service = startService(MonitorService.ACTION_START)
        TestSupport.waitFor("first beat") { server.received("heartbeat").size == 1 }
        // After the pause, a grown count from 100 to 180 must give a second heartbeat but no
        // report.
        service.withIntent(Intent(MonitorService.ACTION_PAUSE_REPORT)).startCommand(0, 2)
        AppPrefs.setLastStepCount(app, 100)
        TestSupport.stepCounterReads(180f)
        service.withIntent(Intent(MonitorService.ACTION_HEARTBEAT)).startCommand(0, 3)
        TestSupport.waitFor("second beat") { server.received("heartbeat").size == 2 }
        assertTrue(server.received("report").isEmpty())
        assertTrue(MonitorService.isServiceRunning())
    }

    @Test fun heartbeatWhoseTokenTheServerNoLongerKnowsRegistersAgain() {
        // Registering again with the same Android ID makes the server issue a new token, so the
        // heartbeat sent with the stored token is answered with 401.
        ApiClient(app).register(AppPrefs.getAndroidId(app))   // the app's token is now stale
        startService(MonitorService.ACTION_HEARTBEAT)
        val uid = AppPrefs.getDeviceUID(app)!!
        // Done once the stored token matches the one the server now holds for this UID.
        TestSupport.waitFor("new token") { AppPrefs.getDeviceToken(app) == server.device(uid).token }
        assertEquals(401, server.received("heartbeat").single().status)
        assertTrue(AppPrefs.isRegistered(app))
    }

    @Test fun heartbeatAlarmStartsOrWakesTheServiceAndSetsTheNextAlarm() {
        HeartbeatReceiver.scheduleHeartbeat(app)
        alarms.fireAlarm(alarmFor(HeartbeatReceiver.ACTION_HEARTBEAT_ALARM)!!)
        idle()
        // When the alarm fires with the service not running, the expected result is a full start,
        // not a bare heartbeat.
        assertEquals("not running: started in full", MonitorService.ACTION_START, shadowOf(app).peekNextStartedService().action)
        services += TestSupport.runStartedService()
        assertNotNull(alarmFor(HeartbeatReceiver.ACTION_HEARTBEAT_ALARM))

        alarms.fireAlarm(alarmFor(HeartbeatReceiver.ACTION_HEARTBEAT_ALARM)!!)
        idle()
        // With the service running, the alarm asks only for a heartbeat.
        assertEquals(MonitorService.ACTION_HEARTBEAT, shadowOf(app).nextStartedService.action)

        AppPrefs.setMonitorMode(app, AppPrefs.MONITOR_MODE_PAUSED)
        alarms.fireAlarm(alarmFor(HeartbeatReceiver.ACTION_HEARTBEAT_ALARM)!!)
        idle()
        // In paused mode nothing is started, but the alarm chain goes on.
        assertNull(shadowOf(app).nextStartedService)
        assertNotNull("rescheduled while paused", alarmFor(HeartbeatReceiver.ACTION_HEARTBEAT_ALARM))
    }

    @Test fun watchdogRestartsADeadServiceUnlessPausedUnregisteredOrLackingPermissions() {
        AppPrefs.setMonitoring(app, true)
        WatchdogReceiver.scheduleWatchdog(app)
        alarms.fireAlarm(alarmFor("com.cyvevel.iamok.WATCHDOG_TICK")!!)
        idle()
        assertEquals(MonitorService.ACTION_START, shadowOf(app).nextStartedService.action)
        assertNotNull("next tick", alarmFor("com.cyvevel.iamok.WATCHDOG_TICK"))

        AppPrefs.setMonitorMode(app, AppPrefs.MONITOR_MODE_PAUSED)
        app.sendBroadcast(Intent("com.cyvevel.iamok.WATCHDOG_TICK").setPackage(app.packageName))
        idle()
        assertNull(shadowOf(app).nextStartedService)

        AppPrefs.setMonitorMode(app, AppPrefs.MONITOR_MODE_FULL)
        // Monitoring was never switched on and no permissions were granted, so the watchdog must
        // not start the service.
        AppPrefs.setMonitoring(app, false)   // never monitored, and no location / activity permissions
        app.sendBroadcast(Intent("com.cyvevel.iamok.WATCHDOG_TICK").setPackage(app.packageName))
        idle()
        assertNull(shadowOf(app).nextStartedService)

        AppPrefs.setMonitoring(app, true)
        // Removing the stored UID makes the device count as unregistered for the watchdog.
        AppPrefs.getPrefs(app).edit().remove("device_uid").commit()
        app.sendBroadcast(Intent("com.cyvevel.iamok.WATCHDOG_TICK").setPackage(app.packageName))
        idle()
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test fun bootStartsTheServiceUnlessPausedAndSchedulesTheWatchdog() {
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        idle()
        assertEquals(MonitorService.ACTION_START, shadowOf(app).nextStartedService.action)
        assertNotNull(alarmFor("com.cyvevel.iamok.WATCHDOG_TICK"))

        AppPrefs.setMonitorMode(app, AppPrefs.MONITOR_MODE_PAUSED)
        // A package-replaced broadcast in paused mode must not start the service.
        app.sendBroadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
        idle()
        assertNull(shadowOf(app).nextStartedService)
    }
}
