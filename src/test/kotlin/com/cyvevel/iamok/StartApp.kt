package com.cyvevel.iamok

import android.os.Looper
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command: Robolectric is the phone. Starts the backend stand-in on a free loopback port,
 * points the app at it, opens MainActivity as a fresh install would, lets it run a few seconds, saves
 * target/screenshots/start.png and prints the event log.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        val server = TestSupport.backend()
        println("backend stand-in at ${server.url()}")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        repeat(30) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
        }
        println("screenshot: " + TestSupport.screenshot(activity, "start").absolutePath)
        println("event log:")
        EventLogStore.events.value.forEach { println("  ${it.formatTime()} ${it.type} ${it.detail}") }
        server.stop()
    }
}
