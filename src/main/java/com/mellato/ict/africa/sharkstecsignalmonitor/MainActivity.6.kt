package com.mellato.ict.africa.sharkstecsignalmonitor

import android.hardware.SensorEventListener
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity(), SensorEventListener {

    private val showExitConfirmation = mutableStateOf(false)

    private fun getUpdateInfo(updateInfo: MutableState<UpdateInfo?>): UpdateInfo? = updateInfo.value

    private fun setUpdateInfo(updateInfo: MutableState<UpdateInfo?>, info: UpdateInfo?) {
        updateInfo.value = info
    }

    private fun getDarkModePref(darkModePref: State<Boolean?>): Boolean? = darkModePref.value

    private fun getShowTelemetrySettings(showTelemetrySettings: MutableState<Boolean>): Boolean =
        showTelemetrySettings.value

    private fun setShowTelemetrySettings(showTelemetrySettings: MutableState<Boolean>, value: Boolean) {
        showTelemetrySettings.value = value
    }

    private fun getShowTermsDialog(showTermsDialog: MutableState<Boolean>): Boolean = showTermsDialog.value

    private fun setShowTermsDialog(showTermsDialog: MutableState<Boolean>, value: Boolean) {
        showTermsDialog.value = value
    }

    private fun getLogRetention(logRetention: State<Int>): Int = logRetention.value

    private fun getStepSize(stepSize: State<Float>): Float = stepSize.value

    @Composable
    private fun MainAppContentBody(
        updateManager: AppUpdateManager,
        pagerState: PagerState,
        hasAccess: Boolean,
        scope: CoroutineScope,
        updateInfo: MutableState<UpdateInfo?>,
        showPaywallDialog: MutableState<Boolean>,
        showSubscriptionScreen: MutableState<Boolean>,
        userId: State<String>,
        isProUser: State<Boolean>,
        isDarkTheme: Boolean,
        showTelemetrySettings: MutableState<Boolean>,
        showTermsDialog: MutableState<Boolean>,
        logRetention: State<Int>,
        stepSize: State<Float>,
        tabList: List<Any>,
        isTrialActive: State<Boolean>
    ) {
        // Trigger update check on launch
        LaunchedEffect(Unit) {
            val info = updateManager.checkForUpdates()
            // A null result means no update, so an update already stored is kept rather than
            // cleared.
            if (info != null) {
                setUpdateInfo(updateInfo, info)
            }
        }

        // Redirect restricted users from restricted tabs to Home (index 0)
        LaunchedEffect(pagerState.currentPage, hasAccess) {
            // Runs again whenever the page or access changes; after the scroll lands on page 0 the
            // check is false, so it doesn't loop. The paywall opens on each blocked attempt.
            if (!hasAccess && pagerState.currentPage != 0) {
                pagerState.animateScrollToPage(0)
                setShowPaywallDialog(showPaywallDialog, true)
            }
        }

        // Update dialog
        if (getUpdateInfo(updateInfo) != null) {
            // The !! cannot fail here because of the null check just above. The install callback
            // reads the value again at click time.
            UpdateDialog(
                updateInfo = getUpdateInfo(updateInfo)!!,
                onInstall = {
                    val info = getUpdateInfo(updateInfo)!!
                    updateManager.downloadAndInstallApk(info.apkUrl) {
                        // Clearing the info closes the update dialog once the download callback
                        // fires.
                        setUpdateInfo(updateInfo, null) // Reset after download
                    }
                }
            )
        }

        // The subscription screen takes the whole body, so the back handler and exit dialog below
        // are left out of the composition while it shows.
        if (getShowSubscriptionScreen(showSubscriptionScreen)) {
            SubscriptionScreen(
                viewModel = subscriptionViewModel,
                userId = getUserId(userId),
                onBack = { setShowSubscriptionScreen(showSubscriptionScreen, false) }
            )
        } else {
            // 2. Paywall Dialog
            if (getShowPaywallDialog(showPaywallDialog)) {
                PaywallDialog(
                    onDismiss = {
                        setShowPaywallDialog(showPaywallDialog, false)
                        // Bounce them back to Home if they were on a restricted tab and closed the dialog
                        if (!hasAccess && pagerState.currentPage != 0) {
                            // onDismiss is a plain callback, so the suspending scroll needs a
                            // coroutine from the passed scope.
                            scope.launch { pagerState.animateScrollToPage(0) }
                        }
                    },
                    onUpgrade = {
                        setShowPaywallDialog(showPaywallDialog, false)
                        setShowSubscriptionScreen(showSubscriptionScreen, true)
                    }
                )
            }

            // 3. Custom Exit Confirmation Dialog
            BackHandler(enabled = true) {
                // Every back press is taken here while this branch is shown. The activity only
                // closes through the dialog's confirm action.
                showExitConfirmation.value = true
            }

            if (showExitConfirmation.value) {
                ExitConfirmationDialog(
                    onConfirm = {
                        finish()
                    },
                    onCancel = {
                        showExitConfirmation.value = false
                    }
                )
            }

            // 4. Main Structural UI
            androidx.compose.material3.Surface(
                modifier = Modifier
                    .fillMaxSize()
                    .systemBarsPadding(),
                color = androidx.compose.ui.graphics.Color.Black
            ) {
                // The same state holders are passed down, so changes made deeper in the UI show up
                // in this body's dialogs.
                MainAppSurfaceContent(
                    scope,
                    pagerState,
                    hasAccess,
                    isProUser,
                    isDarkTheme,
                    updateManager,
                    showTelemetrySettings,
                    showTermsDialog,
                    updateInfo,
                    showSubscriptionScreen,
                    logRetention,
                    stepSize,
                    tabList,
                    showPaywallDialog,
                    isTrialActive,
                    userId
                )
            }
        }
    }

}
