package com.mellato.ict.africa.sharkstecsignalmonitor

import android.content.Intent
import android.hardware.SensorEventListener
import android.net.Uri
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ShowChart
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.mellato.ict.africa.sharkstecsignalmonitor.ui.theme.MellatoSignalMonitorTheme
import kotlinx.coroutines.launch

/**
 * Main Activity for Mellato Signal Monitor.
 */
class MainActivity : ComponentActivity(), SensorEventListener {

    /**
     * One MutableState per metrics map, so a single entry can be replaced without rebuilding the
     * list. The list is a property of the activity, so it survives recomposition of
     * MainAppContent.
     */
    val metricsListState = mutableStateListOf<MutableState<Map<String, String>>>()

    @Composable
    private fun MainAppContent() {
        val sessionViewModel = getSessionViewModel()
        val savedMetricsDelegate = sessionViewModel.lastMetrics.collectAsStateWithLifecycle()
        
        // Populate metricsList once saved metrics have loaded, if it is still empty
        val savedMetrics by savedMetricsDelegate
        // Keyed on savedMetrics, so this runs again each time the saved flow emits. The isEmpty
        // guard copies saved data in only when nothing is shown yet. A later emission therefore
        // never overwrites readings already in the list.
        LaunchedEffect(savedMetrics) {
            if (metricsListState.isEmpty() && savedMetrics.isNotEmpty()) {
                // Convert Map entries to Individual State items
                savedMetrics.forEach { metricsListState.add(mutableStateOf(it)) }
            }
        }

        // Subscription State
        val subViewModel = getSubscriptionViewModel()
        val isProUserDelegate = subViewModel.isProUser()
        val isTrialActiveDelegate = subViewModel.isTrialActive()
        
        // UI Navigation State
        val showSubscriptionScreenDelegate = remember { mutableStateOf(false) }
        val showPaywallDialogDelegate = remember { mutableStateOf(false) }

        // User Info
        val app = application as SignalMonitorApp
        // Until the stored userId emits, the signed-in user's id is used. If nobody is signed in,
        // it is an empty string, so screens receive "" rather than null.
        val userId by app.userPrefs.userId.collectAsState(initial = app.authRepository.currentUser?.id ?: "")
        val hasOverrideDelegate = app.userPrefs.hasOverride.collectAsState(initial = false)

        // Effective Pro Access (Real Pro OR Trial OR Override)
        val hasAccess = isProUserDelegate.value || isTrialActiveDelegate.value || hasOverrideDelegate.value

        // --- UPDATE STATE ---
        val updateInfo = remember { mutableStateOf<com.mellato.ict.africa.sharkstecsignalmonitor.update.AppUpdate?>(null) }
        // remember keeps one AppUpdateManager across recompositions, so the launch check below
        // always uses the same instance.
        val updateManager = remember { AppUpdateManager(this@MainActivity) }

        // --- DARK MODE STATE ---
        val darkModePrefDelegate = (application as SignalMonitorApp).userPrefs.darkMode.collectAsState(initial = null)
        // A null stored preference means no explicit choice, so the system theme decides. A stored
        // true or false overrides it.
        val isDarkTheme = darkModePrefDelegate.value ?: androidx.compose.foundation.isSystemInDarkTheme()

        // --- TELEMETRY STATE ---
        val showTelemetrySettingsDelegate = remember { mutableStateOf(false) }
        val showTermsDialogDelegate = remember { mutableStateOf(false) }

        // --- LOG RETENTION ---
        val logRetentionDelegate = (application as SignalMonitorApp).userPrefs.logRetentionDays.collectAsState(initial = 30)

        // 1.0f is shown until the stored walk-test step size loads.
        val stepSizeDelegate = (application as SignalMonitorApp).userPrefs.walkTestStepSize.collectAsState(initial = 1.0f)

        // Tab list for pager
        val tabList = listOf("GAUGE", "READINGS", "ALIGN", "MAPS", "SURVEY", "SPEED", "RAW")
        // pageCount follows tabList, so pager indices equal tabList positions. Index 4 is
        // "SURVEY", which onStopSession scrolls to by number.
        val pagerState = androidx.compose.foundation.pager.rememberPagerState(pageCount = { tabList.size })
        val scope = rememberCoroutineScope()

        MellatoSignalMonitorTheme(darkTheme = isDarkTheme) {
            // Monitoring starts only when Start Session is pressed - see GaugeTabScreen
            
            Scaffold(modifier = Modifier.fillMaxSize()) { innerPadding ->
                Column(modifier = Modifier.padding(innerPadding)) {
                    // --- UPDATE DIALOG LISTENER ---
                    updateInfo.value?.let { update ->
                        com.mellato.ict.africa.sharkstecsignalmonitor.views.components.UpdateDialog(
                            update = update,
                            onUpdateClick = {
                                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(update.downloadUrl))
                                startActivity(intent)
                            },
                            onDismiss = { updateInfo.value = null }
                        )
                    }
                    
                    // --- PAYWALL DIALOG LISTENER ---
                    if (showPaywallDialogDelegate.value) {
                        com.mellato.ict.africa.sharkstecsignalmonitor.views.components.PaywallDialog(
                            isTrialActive = isTrialActiveDelegate.value,
                            onPromoClick = { showPaywallDialogDelegate.value = false; showSubscriptionScreenDelegate.value = false }, // Just close dialog
                            onUpgrade = {
                                showPaywallDialogDelegate.value = false
                                showSubscriptionScreenDelegate.value = true
                            },
                            onDismiss = { showPaywallDialogDelegate.value = false }
                        )
                    }
                    
                    // CHECK FOR UPDATES ONCE ON LAUNCH
                    LaunchedEffect(Unit) {
                         // Launched in the remembered scope rather than the effect's own, so the
                         // work is cancelled only when MainAppContent leaves composition. The
                         // update check and the cleanup run in order, one after the other.
                         scope.launch {
                             val info = updateManager.checkForUpdate()
                             // Both a null result and an info with no available update leave the
                             // dialog hidden.
                             if (info != null && info.isUpdateAvailable) {
                                 updateInfo.value = info
                             }
                             
                             // LOG RETENTION CLEANUP
                             val retentionDays = logRetentionDelegate.value
                             // The retention value is read once, when the coroutine reaches this
                             // point. If the stored preference has not emitted yet, the initial 30
                             // is used. Zero or a negative value skips cleanup entirely.
                             if (retentionDays > 0) {
                                 com.mellato.ict.africa.sharkstecsignalmonitor.domain.utils.LogHelper.performRetentionCleanup(this@MainActivity, retentionDays)
                             }
                         }
                    }
                    
                    // Show Paywall or Main App
                    if (showSubscriptionScreenDelegate.value && !hasAccess) {
                        // Shown only while requested and the user lacks access. If access arrives
                        // while the flag is still true, the pager is shown instead without
                        // resetting the flag.
                        PaywallScreen(
                            onSubscribeClick = { showSubscriptionScreenDelegate.value = false },
                            onBack = { showSubscriptionScreenDelegate.value = false },
                            subscriptionViewModel = subViewModel
                        )
                    } else if (showTelemetrySettingsDelegate.value) {
                        // While set, the telemetry screen replaces the pager and the dock.
                        TelemetrySettingsScreen(
                            onBackClick = { showTelemetrySettingsDelegate.value = false }
                        )
                    } else {
                        HorizontalPager(
                            state = pagerState,
                            modifier = Modifier.fillMaxSize()
                        ) { page ->
                            when (tabList[page]) {
                                "GAUGE" -> com.mellato.ict.africa.sharkstecsignalmonitor.views.screens.GaugeTabScreen(
                                    metricsList = metricsListState,
                                    networkInfo = networkInfo,
                                    onStartSession = { 
                                        metricsListState.clear()
                                        getSessionViewModel().clearLiveHistory()
                                        getSessionViewModel().startBackgroundMonitoring()
                                        networkInfo.startMonitoring()
                                    },
                                    onStopSession = { 
                                        getSessionViewModel().stopBackgroundMonitoring()
                                        getSessionViewModel().saveCurrentSession(metricsListState.map { it.value })
                                        // 🔄 REDIRECT to FILE screen after session ends
                                        scope.launch { pagerState.animateScrollToPage(4) } // Page 4 = SURVEY
                                    },
                                    onToggleDarkMode = { 
                                        scope.launch { (application as SignalMonitorApp).userPrefs.setDarkMode(!isDarkTheme) }
                                    },
                                    isProUser = hasAccess,
                                    isDarkMode = isDarkTheme
                                )
                                "READINGS" -> com.mellato.ict.africa.sharkstecsignalmonitor.views.screens.ReadingsTabScreen(
                                    metricsList = metricsListState,
                                    heartbeatCount = getSessionViewModel().heartbeatCount
                                )
                                "ALIGN" -> com.mellato.ict.africa.sharkstecsignalmonitor.views.screens.AlignmentScreen(
                                    networkInfo = networkInfo
                                )
                                "MAPS" -> {
                                    // The cell ID is passed as the BSSID to track on the map.
                                    val bssid = networkInfo.cellID.collectAsState().value
                                    // If towerDbm is fractional, toInt() truncates toward zero, so
                                    // -85.7 becomes -85.
                                    val linkGrade = networkInfo.towerDbm.collectAsState().value.toInt()
                                    com.mellato.ict.africa.sharkstecsignalmonitor.views.screens.MapTabScreen(
                                        locationData = locationData,
                                        linkGrade = linkGrade,
                                        bssidToTrack = bssid
                                    )
                                }
                                "SURVEY" -> com.mellato.ict.africa.sharkstecsignalmonitor.views.screens.SurveyHubTabScreen(
                                    networkInfo = networkInfo,
                                    locationData = locationData,
                                    isProUser = hasAccess,
                                    onNavigateToPaywall = { showSubscriptionScreenDelegate.value = true },
                                    userId = userId,
                                    sessionViewModel = getSessionViewModel(),
                                    stepSize = stepSizeDelegate.value,
                                    onStepSizeChange = { newVal -> scope.launch { (application as SignalMonitorApp).userPrefs.setWalkTestStepSize(newVal) } }
                                )
                                "SPEED" -> com.mellato.ict.africa.sharkstecsignalmonitor.views.screens.SpeedTestScreen(
                                    netRepo = (application as SignalMonitorApp).networkDataRepo,
                                    locationData = locationData,
                                    userId = userId,
                                    onSaveSpeedTest = { result, bssid -> 
                                        (application as SignalMonitorApp).metricRepository.updateSpeedTestResult(result, bssid)
                                    }
                                )
                                "RAW" -> com.mellato.ict.africa.sharkstecsignalmonitor.views.screens.RawIntelligenceScreen(
                                    networkInfo = networkInfo,
                                    locationData = locationData
                                )
                            }
                        }
                        
                        // Floating Bottom Sheet-like Navigation
                        val selectedIcons = listOf(
                            Icons.Default.Speed,
                            Icons.Default.BarChart,
                            Icons.AutoMirrored.Filled.ShowChart,
                            Icons.Default.GridView,
                            Icons.Default.Description
                        )
                        // Labels and icons are read by the same index as tabList, so they must
                        // stay in the same order. Position 4, "FILE", is the SURVEY page.
                        val navLabels = listOf("HOME", "RESULTS", "ALIGNS", "HISTORY", "FILE")
                        
                        // This reads the system setting only, not the stored preference. It
                        // shadows the outer isDarkTheme inside this block, so the dock colours
                        // follow the system even when the app theme was toggled.
                        val isDarkTheme = androidx.compose.foundation.isSystemInDarkTheme()
                        // 95% opacity lets pager content show faintly through the dock.
                        val navBarBg = if (isDarkTheme) Color(0xFF1A1A1A).copy(alpha = 0.95f) else Color.White.copy(alpha = 0.95f)
                        val accentGreen = Color(0xFF32D74B)
                        
                        Box(
                            modifier = Modifier
                                .fillMaxSize()
                                .padding(bottom = 12.dp),
                            contentAlignment = Alignment.BottomCenter
                        ) {
                            Surface(
                                modifier = Modifier
                                    .padding(horizontal = 12.dp, vertical = 4.dp)
                                    .height(84.dp), // 🦈 DOCK
                                shape = RoundedCornerShape(24.dp),
                                color = navBarBg,
                                tonalElevation = 8.dp,
                                shadowElevation = 16.dp
                            ) {
                                Row(
                                    modifier = Modifier.fillMaxSize().padding(horizontal = 8.dp),
                                    horizontalArrangement = Arrangement.SpaceEvenly,
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    tabList.forEachIndexed { index, tabLabel ->
                                        val isSelected = pagerState.currentPage == index
                                        
                                        // weight(1f) gives every tab an equal share of the row
                                        // width. indication = null removes the ripple on tap.
                                        Column(
                                            modifier = Modifier
                                                .weight(1f)
                                                .fillMaxHeight()
                                                .clickable(
                                                    indication = null,
                                                    interactionSource = androidx.compose.foundation.interaction.MutableInteractionSource()
                                                ) {
                                                    // animateScrollToPage suspends, so it must run in a
                                                    // coroutine. A new tap during an ongoing scroll can
                                                    // interrupt the earlier animation.
                                                    scope.launch {
                                                        try {
                                                            pagerState.animateScrollToPage(index)
                                                        } catch (e: Exception) {
                                                            // If the animated scroll throws, the page is set
                                                            // without animation, so the tap still lands on the
                                                            // chosen tab.
                                                            Log.e("MainActivity", "Nav error: ${e.message}")
                                                            // Fallback if animation fails due to rapid scrolling
                                                            pagerState.scrollToPage(index)
                                                        }
                                                    }
                                                },
                                            verticalArrangement = Arrangement.Center,
                                            horizontalAlignment = Alignment.CenterHorizontally
                                        ) {
                                            Icon(
                                                imageVector = selectedIcons[index],
                                                contentDescription = navLabels[index],
                                                tint = if (isSelected) {
                                                    // Selected tabs use green on dark and blue on light.
                                                    // Unselected tabs use gray in both themes.
                                                    if (isDarkTheme) accentGreen else Color(0xFF007AFF)
                                                } else {
                                                    if (isDarkTheme) Color.Gray else Color.Gray
                                                },
                                                modifier = Modifier.size(28.dp) // 🦈 LARGER 28dp icons
                                            )
                                            Spacer(modifier = Modifier.height(4.dp))
                                            Text(
                                                text = navLabels[index],
                                                fontSize = 9.sp,
                                                fontWeight = if (isSelected) FontWeight.Black else FontWeight.SemiBold,
                                                color = if (isSelected) {
                                                    // Matches the icon tint above so the icon and label
                                                    // always share one colour.
                                                    if (isDarkTheme) accentGreen else Color(0xFF007AFF)
                                                } else {
                                                    if (isDarkTheme) Color.Gray else Color.Gray
                                                }
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
