package com.cyvevel.iamok

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import backend.BackendServer
import java.io.File
import java.time.Duration
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Shared host work for the tests: the backend stand-in, the app's settings, started services, screenshots. */
object TestSupport {
    val app: Application get() = RuntimeEnvironment.getApplication()

    /** A fresh backend stand-in that the app reaches through its server-URL setting; the event log starts empty. */
    fun backend(port: Int = 0): BackendServer {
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

    /** Starts the service that the app asked the system for last, the way the system would. */
    fun runStartedService(): Intent {
        val intent = shadowOf(app).nextStartedService
        val cls = Class.forName(intent.component!!.className)
        Robolectric.buildService(cls.asSubclass(android.app.Service::class.java), intent).create().startCommand(0, 1)
        return intent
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
