/*
 * Closes the settings sheet first and then opens the auto-start setting through the supplied
 * callback.
 */
package com.cyvevel.iamok

import androidx.compose.runtime.MutableState

internal class MonitorScreenAutoStartSettings(
                        private val onOpenAutoStartSetting: () -> Unit,
                        private val showSettingsSheet: MutableState<Boolean>
) : () -> Unit {
                    override fun invoke() {
                        showSettingsSheet.value = false
                        onOpenAutoStartSetting()
                    }

                }
