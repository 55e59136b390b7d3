package com.mellato.ict.africa.sharkstecsignalmonitor

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.hardware.SensorEventListener
import android.net.Uri
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.mellato.ict.africa.sharkstecsignalmonitor.ui.components.SettingsMenu
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity(), SensorEventListener {

    private fun getSim1Enabled(sim1Enabled: MutableState<Boolean>): Boolean = sim1Enabled.value
    private fun setSim1Enabled(sim1Enabled: MutableState<Boolean>, value: Boolean) { sim1Enabled.value = value }
    private fun getSim2Enabled(sim2Enabled: MutableState<Boolean>): Boolean = sim2Enabled.value
    private fun setSim2Enabled(sim2Enabled: MutableState<Boolean>, value: Boolean) { sim2Enabled.value = value }

    private fun getShowSettings(showSettings: MutableState<Boolean>): Boolean = showSettings.value
    private fun setShowSettings(showSettings: MutableState<Boolean>, value: Boolean) { showSettings.value = value }
    private fun getShowCompanyProfileDialog(showCompanyProfileDialog: MutableState<Boolean>): Boolean = showCompanyProfileDialog.value
    private fun setShowCompanyProfileDialog(showCompanyProfileDialog: MutableState<Boolean>, value: Boolean) { showCompanyProfileDialog.value = value }

    private fun getCompanyName(companyName: State<String>): String = companyName.value
    private fun getTechName(techName: State<String>): String = techName.value

    private fun getTrialEndsAt(trialEndsAt: State<String>): String = trialEndsAt.value
    private fun getHasOverride(hasOverride: State<Boolean>): Boolean = hasOverride.value

    @Composable
    private fun SettingsMenuContent(
        showSettings: MutableState<Boolean>,
        isDarkTheme: Boolean,
        context: Context,
        scope: CoroutineScope,
        updateManager: AppUpdateManager,
        showCompanyProfileDialog: MutableState<Boolean>,
        showTelemetrySettings: MutableState<Boolean>,
        showTermsDialog: MutableState<Boolean>,
        updateInfo: MutableState<AppUpdateInfo?>,
        showSubscriptionScreen: MutableState<Boolean>,
        expanded: Boolean,
        onDismiss: () -> Unit
    ) {
        // Cache lambdas to avoid recompositions
        val onShowSettings = remember(showSettings) { { setShowSettings(showSettings, true) } }
        // With no key, this keeps the showTelemetrySettings instance from the first composition,
        // even if a different one is passed later.
        val onShowTelemetry = remember { { setShowTelemetrySettings(showTelemetrySettings, true) } }
        // Keyed on isDarkTheme so the lambda is rebuilt with the current value. A cached lambda
        // would keep negating the first value it saw and could stop toggling.
        val onToggleDarkMode = remember(this, isDarkTheme) { { settingsViewModel.setDarkMode(!isDarkTheme) } }
        val onCopyVersion = remember(context) {
            {
                val versionInfo = "Northwind Signal Monitor v1.0"
                // This replaces the primary clip with a fixed version string, not one read from
                // the package.
                val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val clip = ClipData.newPlainText("App Version", versionInfo)
                clipboard.setPrimaryClip(clip)
                Toast.makeText(context, "Version Info Copied", Toast.LENGTH_SHORT).show()
            }
        }
        val onShowTerms = remember { { setShowTermsDialog(showTermsDialog, true) } }
        val onCheckUpdates: () -> Unit = remember(scope, updateManager, context) {
            {
                // The check runs in the caller's scope, so it is cancelled along with that scope.
                scope.launch {
                    checkForUpdates(updateManager, context, updateInfo)
                }
            }
        }
        val onShareLog = remember(this, context) { { shareDebugLog(context) } }
        val onShowSubscription = remember { { setShowSubscriptionScreen(showSubscriptionScreen, true) } }
        val onEmailSupport = remember(context) {
            {
                // ACTION_SENDTO with a mailto URI limits the chooser to email apps. startActivity
                // throws when none is installed, and the catch turns that into a toast instead of
                // a crash.
                val intent = Intent(Intent.ACTION_SENDTO).apply {
                    data = Uri.parse("mailto:support@northwind.example")
                    putExtra(Intent.EXTRA_SUBJECT, "Northwind Signal Monitor - Technician Support & Feedback")
                    putExtra(Intent.EXTRA_TEXT, "Hello Northwind Support,\n\n[Please describe your help request, site info, or feature request here]\n")
                }
                try {
                    context.startActivity(intent)
                } catch (e: Exception) {
                    android.widget.Toast.makeText(context, "No email client found", android.widget.Toast.LENGTH_SHORT).show()
                }
            }
        }
        val onShowCompanyProfile = remember(showCompanyProfileDialog) { { setShowCompanyProfileDialog(showCompanyProfileDialog, true) } }
        val onSignOut = remember(this) { { authViewModel.signOut() } }

        SettingsMenu(
            expanded = expanded,
            onDismiss = onDismiss,
            onShowSettings = onShowSettings,
            onShowTelemetry = onShowTelemetry,
            isDarkTheme = isDarkTheme,
            onToggleDarkMode = onToggleDarkMode,
            onCopyVersion = onCopyVersion,
            onShowTerms = onShowTerms,
            onCheckForUpdates = onCheckUpdates,
            onExportDebugLog = onShareLog,
            onShowSubscription = onShowSubscription,
            onEmailSupport = onEmailSupport,
            onShowCompanyProfile = onShowCompanyProfile,
            onSignOut = onSignOut
        )
    }

    private fun clearGaugeStatesAndRefresh(gaugeActiveStates: SnapshotStateMap<*, *>, scope: CoroutineScope) {
        // The map is cleared on the calling thread before the IO refresh starts, so gauges show
        // empty rather than stale values until the refresh refills them.
        gaugeActiveStates.clear()
        scope.launch(Dispatchers.IO) {
            refreshGaugeStates()
        }
    }

    private fun saveSimSettings(
        prefs: SharedPreferences,
        sim1Enabled: MutableState<Boolean>,
        sim2Enabled: MutableState<Boolean>,
        showSettings: MutableState<Boolean>,
        s1: Boolean,
        s2: Boolean
    ) {
        // The in-memory state is set first so the UI updates at once. apply() writes the
        // preferences asynchronously and does not wait for the disk.
        setSim1Enabled(sim1Enabled, s1)
        setSim2Enabled(sim2Enabled, s2)
        prefs.edit()
            .putBoolean("sim1_enabled", s1)
            .putBoolean("sim2_enabled", s2)
            .apply()
        // The dialog closes only after both values are stored.
        setShowSettings(showSettings, false)
    }

    private fun saveCompanyProfile(
        scope: CoroutineScope,
        showCompanyProfileDialog: MutableState<Boolean>,
        authApp: SignalMonitorApp,
        context: Context,
        newCompanyName: String,
        newTechName: String
    ) {
        // The dialog closes before the IO update starts, so the UI never waits on
        // updateCompanyProfile.
        setShowCompanyProfileDialog(showCompanyProfileDialog, false)
        scope.launch(Dispatchers.IO) {
            updateCompanyProfile(authApp, newCompanyName, newTechName, context)
        }
    }

    private fun saveTelemetrySettings(
        scope: CoroutineScope,
        showTelemetrySettings: MutableState<Boolean>,
        days: Int,
        size: Float
    ) {
        // launch returns at once, so the dialog closes while the telemetry is still loading.
        scope.launch { loadTelemetry(days, size) }
        setShowTelemetrySettings(showTelemetrySettings, false)
    }
}
