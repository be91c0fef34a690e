package com.cyvevel.iamok

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import backend.BackendServer
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowDialog

/** Shared host work for the tests: the backend stand-in, the app's settings, started services, screenshots. */
object TestSupport {
    val app: Application get() = RuntimeEnvironment.getApplication()

    /** A fresh backend stand-in that the app reaches through its server-URL setting; the event log starts empty. */
    @Volatile private var testGeneration = 0

    fun backend(port: Int = 0): BackendServer {
        testGeneration++
        val server = BackendServer.start(port)
        AppPrefs.setServerUrl(app, server.url())
        EventLogStore.init(app)
        EventLogStore.clear()
        return server
    }

    /** Registers this device with the backend through the app's own ApiClient and stores it as the app does. */
    fun registerDevice(agreePrivacy: Boolean = true): ApiClient.RegisterResult {
        val reg = ApiClient(app).register(AppPrefs.getAndroidId(app))!!
        AppPrefs.setPairingCode(app, reg.deviceCode)
        AppPrefs.setDeviceUID(app, reg.deviceUID)
        AppPrefs.setDeviceToken(app, reg.deviceToken)
        AppPrefs.setRegistered(app, true)
        AppPrefs.setPrivacyAgreed(app, agreePrivacy)
        return reg
    }

    /** Runs the main looper (and its clock) while background threads work, until [done] or the timeout. */
    fun waitFor(what: String, timeoutMs: Long = 20_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
    }

    /** Runs the MonitorService start that the app asked the system for, the way the system would. */
    fun runStartedService(): ServiceController<MonitorService> {
        val intent = shadowOf(app).nextStartedService
        assertEquals(MonitorService::class.java.name, intent.component!!.className)
        return Robolectric.buildService(MonitorService::class.java, intent).create().startCommand(0, 1)
    }

    /** A step counter whose next reading is [steps], given once the app listens to it. */
    fun stepCounterReads(steps: Float) {
        val sm = app.getSystemService(SensorManager::class.java)!!
        val sensor = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER)
        shadowOf(sm).addSensor(sensor)
        val generation = testGeneration
        Thread {
            while (shadowOf(sm).listeners.isEmpty()) {
                if (generation != testGeneration) return@Thread   // that test is over
                Thread.sleep(10)
            }
            shadowOf(sm).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(sensor, floatArrayOf(steps)).build()
            )
        }.start()
    }

    private fun ownerOf(context: Context): Context =
        if (context is ContextWrapper && context !is Activity) ownerOf(context.baseContext) else context

    /** Draws the activity's window, and the dialog showing over it, into target/screenshots/[name].png. */
    fun screenshot(activity: Activity, name: String): File {
        val decor = activity.window.decorView
        val bmp = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        decor.draw(canvas)
        val dialog = ShadowDialog.getLatestDialog()
        if (dialog != null && dialog.isShowing && ownerOf(dialog.context) === activity) {
            val view = dialog.window!!.decorView
            canvas.drawColor(0x66000000)
            canvas.translate((decor.width - view.width) / 2f, (decor.height - view.height) / 2f)
            view.draw(canvas)
        }
        val file = File("target/screenshots/$name.png").apply { parentFile!!.mkdirs() }
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }
}
