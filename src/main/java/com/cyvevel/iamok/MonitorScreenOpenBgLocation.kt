/*
 * Forwards the call to the background-location settings callback without changing any screen
 * state.
 */
package com.cyvevel.iamok

internal class MonitorScreenOpenBgLocation(
                    private val onOpenBgLocationSetting: () -> Unit
) : () -> Unit {
                override fun invoke() {
                    onOpenBgLocationSetting()
                }

            }
