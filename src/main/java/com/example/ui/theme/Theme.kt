package com.example.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

private val LightColors = lightColorScheme(
    primary = polishBrandBlue,
    secondary = polishEmerald,
    error = alertRed,
    background = polishBg,
    onBackground = polishTextDark,
    onSurface = polishTextDark
)

@Composable
fun MyApplicationTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = LightColors, content = content)
}
