package com.mellato.ict.africa.sharkstecsignalmonitor

import android.content.Context
import android.hardware.SensorEventListener
import androidx.activity.ComponentActivity
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.Tab
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * isBandCompliant and isLocationEnabled are Compose state, so changing either one recomposes the
 * banners without any other call.
 */
class MainActivity : ComponentActivity(), SensorEventListener {
    private val isBandCompliant = mutableStateOf(true)
    private val isLocationEnabled = mutableStateOf(true)

    /**
     * This lays out the top bar, the warning banners, the dialogs, the tab row and the pager in
     * that order. Each dialog is shown only while its flag is true.
     */
    @OptIn(ExperimentalFoundationApi::class, ExperimentalMaterial3Api::class)
    @Composable
    private fun mainAppContentColumn(
        scope: CoroutineScope,
        pagerState: PagerState,
        hasAccess: Boolean,
        isProUser: State<Boolean>,
        isDarkTheme: Boolean,
        updateManager: AppUpdateManager,
        showTelemetrySettings: MutableState<Boolean>,
        showTermsDialog: MutableState<Boolean>,
        updateInfo: MutableState<com.google.android.play.core.appupdate.AppUpdateInfo?>,
        showSubscriptionScreen: MutableState<Boolean>,
        logRetention: State<Int>,
        stepSize: State<Float>,
        tabList: List<String>,
        showPaywallDialog: MutableState<Boolean>,
        isTrialActive: State<Boolean>,
        userId: State<String>
    ) {
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            val context = LocalContext.current
            // The SIM toggles are kept in these private prefs and default to enabled when no value
            // has been stored.
            val prefs = remember { context.getSharedPreferences("business_prefs", Context.MODE_PRIVATE) }
            // The saved preference is read only on first composition. Later changes go to both
            // prefs and this state in onConfirm, so both copies stay in step.
            val sim1EnabledState = rememberSaveable { mutableStateOf(prefs.getBoolean("sim1_enabled", true)) }
            var sim1EnabledPref by sim1EnabledState
            val sim2EnabledState = rememberSaveable { mutableStateOf(prefs.getBoolean("sim2_enabled", true)) }
            var sim2EnabledPref by sim2EnabledState
            val showSimDialogState = rememberSaveable { mutableStateOf(false) }
            var showSimDialog by showSimDialogState
            val showCompanyDialogState = rememberSaveable { mutableStateOf(false) }
            var showCompanyDialog by showCompanyDialogState
            
            val app = application as SignalMonitorApp
            // Until each flow emits, these start empty or null. The title then falls back to the
            // default text.
            val companyName by app.userPrefs.companyName.collectAsState("")
            val techName by app.userPrefs.techName.collectAsState("")
            val trialEndsAt by app.userPrefs.trialEndsAt.collectAsState(null)
            // hasOverride counts as false until its flow emits a value.
            val hasOverride by (context.applicationContext as SignalMonitorApp).userPrefs.hasOverride.collectAsState(false)
            // This menu state is shared between the refresh action and the pager pages, so a
            // refresh can see which entries are open.
            val expandedMenu = remember { mutableStateMapOf<String, Boolean>() }
            
            // Dynamic Header Title: Prefer Company Name, fallback to standard title
            val displayTitle = if (companyName.isNotEmpty()) companyName else "MELLATO MONITOR"

            TopAppBar(
                displayTitle,
                trialEndsAt,
                isProUser.value,
                hasOverride,
                { expanded, onDismissMenu ->
                    topBarMenu(
                        expanded, onDismissMenu, showSimDialogState, isDarkTheme, context, scope, updateManager,
                        showCompanyDialogState, showTelemetrySettings, showTermsDialog, updateInfo, showSubscriptionScreen
                    )
                },
                { refreshData(expandedMenu, scope) }
            )

            // Both flags start true, so neither banner shows until something sets a flag to false.
            if (!isBandCompliant.value) {
                ComplianceBanner()
            }
            if (!isLocationEnabled.value) {
                LocationWarningBanner()
            }

            if (showSimDialog) {
                // The current toggles are handed in as the dialog's starting values. Nothing
                // changes until onConfirm runs.
                val sim1Enabled = sim1EnabledPref
                val sim2Enabled = sim2EnabledPref
                SimSettingsDialog(
                    sim1Enabled = sim1Enabled,
                    sim2Enabled = sim2Enabled,
                    onDismiss = { showSimDialog = false },
                    onConfirm = { s1, s2 ->
                        prefs.edit().putBoolean("sim1_enabled", s1).putBoolean("sim2_enabled", s2).apply()
                        sim1EnabledPref = s1
                        sim2EnabledPref = s2
                        showSimDialog = false
                    }
                )
            }

            if (showCompanyDialog) {
                // If no user is signed in, the email is passed as an empty string.
                val authUser = app.authRepository.getCurrentUser()
                val email = authUser?.email ?: ""
                CompanyProfileDialog(
                    initialCompanyName = companyName,
                    initialTechName = techName,
                    userEmail = email,
                    onDismiss = { showCompanyDialog = false },
                    onSave = { comp, tech ->
                        scope.launch {
                            // The dialog closes and the toast shows only after updateProfile
                            // returns. Until then the dialog stays on screen.
                            app.authRepository.updateProfile(comp, tech)
                            showCompanyDialog = false
                            android.widget.Toast.makeText(context, "Profile updated", android.widget.Toast.LENGTH_SHORT).show()
                        }
                    }
                )
            }

            if (showTelemetrySettings.value) {
                TelemetrySettingsDialog(
                    currentLogRetention = logRetention.value,
                    currentStepSize = stepSize.value,
                    onDismiss = { showTelemetrySettings.value = false },
                    onSave = { newRetention, newStep ->
                        scope.launch {
                            // The two settings are written one after the other inside the
                            // coroutine. The dialog is closed at once without waiting for either
                            // write.
                            settingsManager.setLogRetentionLimit(newRetention)
                            settingsManager.setStepSizeGoal(newStep)
                        }
                        showTelemetrySettings.value = false
                    }
                )
            }

            if (showTermsDialog.value) {
                TermsAndConditionsDialog(
                    onDismiss = { showTermsDialog.value = false }
                )
            }

            // Recomputed whenever either SIM toggle changes
            val anySimEnabled by remember(sim1EnabledPref, sim2EnabledPref) { derivedStateOf { pagerSwipeAllowed(this@MainActivity, sim1EnabledState, sim2EnabledState)} }
            // This tracks pagerState.currentPage, so the highlighted tab follows swipes as well as
            // taps.
            val selectedIndex = pagerState.currentPage
            ScrollableTabRow(
                selectedTabIndex = selectedIndex,
                containerColor = Color.Black,
                contentColor = Color.White,
                edgePadding = 0.dp,
                divider = {}
            ) {
                // Tab 0 is always open. Every other tab is locked when hasAccess is false, so
                // tapping it opens the paywall instead of scrolling.
                tabList.forEachIndexed { index, title ->
                    val isLocked = index != 0 && !hasAccess
                    Tab(
                        selected = pagerState.currentPage == index,
                        onClick = {
                            if (isLocked) {
                                showPaywallDialog.value = true
                            } else {
                                scope.launch {
                                    // animateScrollToPage suspends, so it has to run in the scope
                                    // and not directly in the click handler.
                                    pagerState.animateScrollToPage(index)
                                }
                            }
                        },
                        text = {
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.Center
                            ) {
                                Text(
                                    text = title,
                                    color = if (isLocked) Color.Gray else Color.White,
                                    fontSize = 12.sp
                                )
                                // The spacer and lock icon are added only to locked tabs, so
                                // unlocked titles keep their plain width.
                                if (isLocked) {
                                    Spacer(modifier = Modifier.width(3.dp))
                                    Icon(
                                        imageVector = Icons.Default.Lock,
                                        contentDescription = "Locked",
                                        modifier = Modifier.size(11.dp),
                                        tint = Color.Yellow
                                    )
                                }
                            }
                        }
                    )
                }
            }
            // Collection pauses while the lifecycle is below STARTED.
            val currentSurveyId by sessionViewModel.currentSurveyId.collectAsStateWithLifecycle()

            // Swiping is off for users without access and always off on page 3. Leaving page 3 is
            // possible only through the tab row.
            HorizontalPager(
                state = pagerState,
                modifier = Modifier.fillMaxSize(),
                userScrollEnabled = hasAccess && pagerState.currentPage != 3
            ) { page ->
                pagerContent(this@MainActivity, expandedMenu, anySimEnabled, isProUser, isTrialActive, showPaywallDialog, userId, currentSurveyId, page)
            }
        }

    }

}
