/*
 * Builds the top-bar dropdown from a fixed list of label and callback pairs and shows one item per
 * pair, in list order. A click first calls onDismiss, so the caller can collapse the menu, and
 * then the item's own callback. The caller owns the expanded flag and the theme state, and the
 * menu reads isDarkTheme only to choose the label of the theme toggle.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor.ui.components

import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The settings menu of the top bar. Each item closes the menu, then runs its action.
 */
@Composable
fun SettingsMenu(
    expanded: Boolean,
    onDismiss: () -> Unit,
    onShowSettings: () -> Unit,
    onShowTelemetry: () -> Unit,
    isDarkTheme: Boolean,
    onToggleDarkMode: () -> Unit,
    onCopyVersion: () -> Unit,
    onShowTerms: () -> Unit,
    onCheckForUpdates: () -> Unit,
    onExportDebugLog: () -> Unit,
    onShowSubscription: () -> Unit,
    onEmailSupport: () -> Unit,
    onShowCompanyProfile: () -> Unit,
    onSignOut: () -> Unit
) {
    // The list order is the on-screen order. The theme entry names the mode it switches to, so
    // with isDarkTheme true it reads Light Mode.
    val items = listOf(
        "SIM Settings" to onShowSettings,
        "Telemetry Settings" to onShowTelemetry,
        (if (isDarkTheme) "Light Mode" else "Dark Mode") to onToggleDarkMode,
        "Copy Version" to onCopyVersion,
        "Terms & Conditions" to onShowTerms,
        "Check for Updates" to onCheckForUpdates,
        "Export Debug Log" to onExportDebugLog,
        "Subscription" to onShowSubscription,
        "Email Support" to onEmailSupport,
        "Company Profile" to onShowCompanyProfile,
        "Sign Out" to onSignOut
    )
    // expanded is only read here, so the menu closes only when the caller changes it in onDismiss,
    // including on a tap outside or on back.
    DropdownMenu(expanded = expanded, onDismissRequest = onDismiss) {
        // onDismiss runs before the action, so an action that opens a dialog does so while the
        // menu is already closing.
        items.forEach { (label, action) ->
            DropdownMenuItem(
                text = { Text(label) },
                onClick = {
                    onDismiss()
                    action()
                }
            )
        }
    }
}
