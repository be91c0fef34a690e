/*
 * Switches the app to a newly chosen monitor mode inside a coroutine on the given scope. It tells
 * the server when stored credentials exist, then saves the mode, updates the shared Compose state,
 * starts or stops monitoring through the callbacks and logs an event. Full mode resumes the device
 * and calls onStart. Manual-only mode also resumes the device but calls onStop. Paused mode pauses
 * the device and calls onStop.
 */
package com.cyvevel.iamok

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class MonitorModeSwitchAction(
                        private val mode: String,
                        private val scope: CoroutineScope,
                        private val monitorMode: MutableState<String>,
                        private val context: Context,
                        private val onStart: () -> Unit,
                        private val onStop: () -> Unit
) : () -> Unit {
                    override fun invoke() {
                        // Choosing the mode already shown returns at once, so no server call,
                        // callback or log entry is repeated.
                        if (mode == monitorMode.value) return
                        // The steps run in order inside one coroutine, so local state changes only
                        // after the server call returns. If that call throws, the rest of the
                        // branch is skipped.
                        scope.launch {
                            val uid = AppPrefs.getDeviceUID(context)
                            val token = AppPrefs.getDeviceToken(context)
                            val client = ApiClient(context)
                            // The server is only told about the change when the device is registered
                            when (mode) {
                                // A mode string matching none of the three constants falls
                                // through, and nothing is saved, called or logged.
                                AppPrefs.MONITOR_MODE_FULL -> {
                                    if (!uid.isNullOrEmpty() && !token.isNullOrEmpty()) {
                                        // The network call runs on the IO dispatcher, and the
                                        // state updates that follow run back on the scope's own
                                        // dispatcher.
                                        withContext(Dispatchers.IO) { client.resumeDevice(uid, token) }
                                    }
                                    AppPrefs.setMonitorMode(context, mode)
                                    monitorMode.value = mode
                                    // Both active modes reset the unauthorized timestamp to 0,
                                    // while the paused branch leaves it unchanged.
                                    AppPrefs.setUnauthorizedSince(context, 0L)
                                    onStart()
                                    EventLogStore.add("SERVICE", "切换到全功能模式")
                                }
                                AppPrefs.MONITOR_MODE_MANUAL_ONLY -> {
                                    if (!uid.isNullOrEmpty() && !token.isNullOrEmpty()) {
                                        withContext(Dispatchers.IO) { client.resumeDevice(uid, token) }
                                    }
                                    AppPrefs.setMonitorMode(context, mode)
                                    monitorMode.value = mode
                                    AppPrefs.setUnauthorizedSince(context, 0L)
                                    onStop()
                                    EventLogStore.add("SERVICE", "切换到仅人工签到模式")
                                }
                                AppPrefs.MONITOR_MODE_PAUSED -> {
                                    if (!uid.isNullOrEmpty() && !token.isNullOrEmpty()) {
                                        withContext(Dispatchers.IO) { client.pauseDevice(uid, token) }
                                    }
                                    AppPrefs.setMonitorMode(context, mode)
                                    monitorMode.value = mode
                                    onStop()
                                    EventLogStore.add("SERVICE", "切换到暂停模式")
                                }
                            }
                        }
                    }

                }
