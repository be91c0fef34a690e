/*
 * Double-tap handler that takes the tap offset and deliberately does nothing.
 */
package com.cyvevel.iamok

import androidx.compose.ui.geometry.Offset

internal object MonitorScreenIgnoreDoubleTap : (Offset) -> Unit {
                override fun invoke(offset: Offset) {
                }

            }
