package com.cyvevel.iamok

import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command: Robolectric is the phone. Starts the backend stand-in on a free loopback port,
 * points the app at it, opens MainActivity as a fresh install would, lets it run a few seconds and saves
 * target/screenshots/start.png (the privacy dialog). Then the person taps 同意, the device registers with the
 * stand-in, and target/screenshots/start-agreed.png shows the pairing code. Last, the event log is printed.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    @get:Rule val rule = createEmptyComposeRule()

    private fun run(seconds: Int) = repeat(seconds * 10) {
        rule.mainClock.advanceTimeBy(100)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(100)
    }

    @Test
    fun start() {
        val server = TestSupport.backend()
        println("backend stand-in at ${server.url()}")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        run(3)
        println("screenshot: " + TestSupport.screenshot(activity, "start").absolutePath)
        rule.onNodeWithText("同意").performClick()
        run(3)
        println("screenshot: " + TestSupport.screenshot(activity, "start-agreed").absolutePath)
        println("event log:")
        EventLogStore.events.value.forEach { println("  ${it.formatTime()} ${it.type} ${it.detail}") }
        server.stop()
    }
}
