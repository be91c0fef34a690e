/*
 * Hides the NFC check-in result by setting its shared Compose visibility flag to false.
 */
package com.cyvevel.iamok

import androidx.compose.runtime.MutableState

internal class MonitorScreenHideNfcResult(
                    private val showNfcCheckinResult: MutableState<Boolean>
) : () -> Unit {
                override fun invoke() {
                    showNfcCheckinResult.value = false
                }

            }
