/*
 * Defines the app's fixed colour palette and a theme wrapper that applies it on top of whatever
 * Material 3 colour scheme is current, leaving typography and shapes unchanged.
 */
package com.cyvevel.iamok

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// ── 色板 ────────────────────────────────────────────────────────────────────

val IamOkPrimary = Color(0xFF1F7875)
val IamOkPrimaryLight = Color(0xFF5BC0BE)
val IamOkPrimaryDark = Color(0xFF155553)

val IamOkSecondary = Color(0xFFF29479)
val IamOkSecondaryLight = Color(0xFFF6B5A0)

/**
 * Holds the same value as IamOkSecondary but is a separate constant, so changing one does not
 * change the other.
 */
val IamOkWarning = Color(0xFFF29479)

val IamOkBackground = Color(0xFFF7FAFA)

val IamOkCardBg = Color(0xFFFFFFFF)
val IamOkOnSurface = Color(0xFF1F3A3A)
val IamOkOnSurfaceVariant = Color(0xFF5F7C7C)

/**
 * IamOK 主题 — 主色 #1F7875。
 *
 * 在当前 colorScheme 基础上 copy()，仅覆盖色彩字段，
 * typography/shapes 保持默认。
 */
@Composable
fun IamOkTheme(content: @Composable () -> Unit) {
    // Colour roles not named here keep the values of the enclosing scheme, and the container
    // colours are the light variants at 18% alpha, so their final look depends on what is drawn
    // beneath them.
    MaterialTheme(
        colorScheme = MaterialTheme.colorScheme.copy(
            // 主色
            primary = IamOkPrimary,
            onPrimary = Color.White,
            primaryContainer = IamOkPrimaryLight.copy(alpha = 0.18f),
            onPrimaryContainer = IamOkPrimaryDark,
            // 次要色
            secondary = IamOkSecondary,
            onSecondary = Color.White,
            secondaryContainer = IamOkSecondaryLight.copy(alpha = 0.18f),
            onSecondaryContainer = IamOkSecondary,
            // 背景 / 表面
            background = IamOkBackground,
            surface = IamOkCardBg,
            onSurface = IamOkOnSurface,
            onSurfaceVariant = IamOkOnSurfaceVariant,
        ),
        content = content
    )
}
