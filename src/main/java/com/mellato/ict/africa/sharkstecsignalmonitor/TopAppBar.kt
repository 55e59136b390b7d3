/*
 * Draws the main screen's top row: the title and an account status line, a refresh button, and a
 * button that opens the caller's menu. The bar owns only the menu's expanded flag. It hands the
 * flag and a closing callback to the menu slot, so the caller draws the menu items while the bar
 * controls when they open and close.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The main screen's title bar: the title, the account state (pro, override or trial end), a
 * refresh button and the settings menu, which the menu slot draws while it is expanded.
 */
@Composable
fun TopAppBar(
    title: String,
    trialEndsAt: String?,
    isProUser: Boolean,
    hasOverride: Boolean,
    menu: @Composable (expanded: Boolean, onDismissMenu: () -> Unit) -> Unit,
    onRefresh: () -> Unit
) {
    var expanded by remember { mutableStateOf(false) }
    // Branch order sets precedence: pro beats override, override beats a trial date, and "FREE"
    // shows only when none apply.
    val status = when {
        isProUser -> "PRO"
        hasOverride -> "OVERRIDE"
        // Keeps only the text before the first 'T'. A string with no 'T' is shown whole.
        trialEndsAt != null -> "Trial ends ${trialEndsAt.substringBefore('T')}"
        else -> "FREE"
    }
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight 1 gives the text column all leftover width, pushing both icons to the row's end.
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            // Green for pro or override, yellow for trial and free.
            Text(status, color = if (isProUser || hasOverride) Color.Green else Color.Yellow, fontSize = 12.sp)
        }
        IconButton(onClick = onRefresh) {
            Icon(Icons.Default.Refresh, contentDescription = "Refresh", tint = Color.White)
        }
        Box {
            IconButton(onClick = { expanded = true }) {
                Icon(Icons.Default.MoreVert, contentDescription = "Settings", tint = Color.White)
            }
            // Only the button sets expanded to true, so the slot must call the supplied callback
            // to close the menu.
            menu(expanded) { expanded = false }
        }
    }
}
