/*
 * Wraps content in MaterialTheme with Material 3's default dark or light color scheme, chosen only
 * by the darkTheme argument and not by the system setting.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

@Composable
fun MellatoSignalMonitorTheme(darkTheme: Boolean, content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = if (darkTheme) darkColorScheme() else lightColorScheme(),
        content = content
    )
}
