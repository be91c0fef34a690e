/*
 * Closes the settings sheet by setting its shared flag to false; calling it while already closed
 * changes nothing.
 */
package com.cyvevel.iamok

import androidx.compose.runtime.MutableState

internal class MonitorScreenHideSettingsSheet(
                    private val showSettingsSheet: MutableState<Boolean>
) : () -> Unit {
                override fun invoke() {
                    showSettingsSheet.value = false
                }

            }
