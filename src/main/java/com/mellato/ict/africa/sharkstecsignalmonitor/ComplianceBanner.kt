/*
 * Shows a full-width warning strip in red with white text. It takes no parameters, so the caller
 * decides when it appears.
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
 * Shown while a connected band is not allowed by the country's rules.
 */
@Composable
fun ComplianceBanner() {
    // The background is applied before the padding, so the red fills the padded area as well as
    // the text.
    Text(
        "Warning: a connected band is not allowed in this country. Check the booster's bands.",
        color = Color.White,
        modifier = Modifier.fillMaxWidth().background(Color(0xFFB00020)).padding(8.dp)
    )
}
