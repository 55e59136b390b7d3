/*
 * Shows a full-width amber strip with black text about location being off. It takes no parameters,
 * so the caller decides when it appears.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Shown while location is off: towers and cell readings need it.
 */
@Composable
fun LocationWarningBanner() {
    // The background is set before the padding, so the amber fills the padded area too.
    Text(
        "Location is off: turn it on to see towers and cell readings.",
        color = Color.Black,
        modifier = Modifier.fillMaxWidth().background(Color(0xFFFFC107)).padding(8.dp)
    )
}
