/*
 * Takes one reading of the step-counter sensor, which counts steps since boot. It saves that
 * reading as the new snapshot and hands back the current and previous values. readOnce registers a
 * listener and a timeout on a private HandlerThread, and an atomic flag lets only the first of the
 * two finish. readBlocking wraps it with a latch for callers on worker threads, such as
 * MonitorService.beat.
 */
package com.cyvevel.iamok

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 步数快照：读一次计步传感器（开机以来累计步数），与上次快照比较后保存新快照。
 */
object StepSnapshotHelper {
    private const val TAG = "StepSnapshot"
    const val READ_TIMEOUT_MS = 5_000L   // 等待传感器首个读数的超时

    /**
     * onResult(current, previous)：previous 为上次快照，无快照时为 -1。
     * 无计步传感器或超时未读到时调用 onTimeout。回调在独立线程上执行（无传感器时在调用线程）。
     */
    fun readOnce(context: Context, onResult: (Long, Long) -> Unit, onTimeout: () -> Unit) {
        // A missing service or sensor calls onTimeout at once, on the caller's thread.
        val sm = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
        val sensor = sm?.getDefaultSensor(Sensor.TYPE_STEP_COUNTER)
        if (sm == null || sensor == null) {
            Log.w(TAG, "无计步传感器")
            onTimeout()
            return
        }
        // The sensor events and the timeout both run on this thread, so neither blocks the caller;
        // each path quits the thread when it finishes.
        val thread = HandlerThread("IamokStep").apply { start() }
        val handler = Handler(thread.looper)
        // Exactly one of the two callbacks runs, whichever comes first.
        val done = AtomicBoolean(false)
        val listener = object : SensorEventListener {
            override fun onSensorChanged(event: SensorEvent) {
                if (!done.compareAndSet(false, true)) return
                sm.unregisterListener(this)
                thread.quitSafely()
                // The sensor gives a float count, and toLong drops any fraction.
                val current = event.values[0].toLong()
                // The new snapshot is saved before the callback, so it moves forward even if the
                // report that follows fails.
                val previous = AppPrefs.getLastStepCount(context)
                AppPrefs.setLastStepCount(context, current)
                Log.i(TAG, "步数快照: $current（上次 $previous）")
                onResult(current, previous)
            }

            override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
        }
        sm.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_NORMAL, handler)
        handler.postDelayed({
            if (done.compareAndSet(false, true)) {
                sm.unregisterListener(listener)
                thread.quitSafely()
                Log.w(TAG, "读取步数超时")
                onTimeout()
            }
        }, READ_TIMEOUT_MS)
    }

    /** 阻塞读一次（需在后台线程调用）：(current, previous)；无传感器或超时为 null。 */
    fun readBlocking(context: Context): Pair<Long, Long>? {
        // The latch is counted down by either callback; the result is assigned before the
        // countdown, so await sees it.
        val latch = CountDownLatch(1)
        var result: Pair<Long, Long>? = null
        readOnce(context, { current, previous ->
            result = Pair(current, previous)
            latch.countDown()
        }, { latch.countDown() })
        // Waits one second longer than the read timeout. If neither callback has come by then,
        // result is still null.
        latch.await(READ_TIMEOUT_MS + 1_000L, TimeUnit.MILLISECONDS)
        return result
    }
}
