/*
 * Returns the screen to its not-ready state by clearing both readiness flags and bumping the
 * registration retry counter.
 */
package com.cyvevel.iamok

import androidx.compose.runtime.MutableState

internal class MonitorScreenResetReadyState(
                private val isReady: MutableState<Boolean>,
                private val interactionReady: MutableState<Boolean>,
                private val registerRetryKey: MutableState<Int>
) : () -> Unit {
                override fun invoke() {
                    isReady.value = false
                    interactionReady.value = false
                    // Incrementing the counter, for example from 3 to 4, gives observers a new
                    // value even when both flags were already false.
                    registerRetryKey.value = registerRetryKey.value + 1
                }

            }
