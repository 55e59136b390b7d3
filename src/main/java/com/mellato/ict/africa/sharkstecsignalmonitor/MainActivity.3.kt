package com.mellato.ict.africa.sharkstecsignalmonitor

import android.hardware.SensorEventListener
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import io.github.jan.supabase.auth.status.SessionStatus

/**
 * Part of the MainActivity class: the Compose content built in onCreate.
 * It picks the screen to show from the session status and the subscription verdict.
 */
class MainActivity : ComponentActivity(), SensorEventListener {

    private val subscriptionRefreshTrigger = androidx.compose.runtime.mutableIntStateOf(0)

    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            val sessionStatusState = authViewModel.sessionStatus.collectAsStateWithLifecycle()
            // Subscription verdict for the signed-in device; `null` while it is still being checked.
            //   "device_locked" – show [DeviceLockedScreen]
            //   "auth_error"    – the session is no longer valid
            val subscriptionStatus = androidx.compose.runtime.remember {
                androidx.compose.runtime.mutableStateOf<String?>(null)
            }
            val isDarkModePreference = settingsViewModel.isDarkMode.collectAsStateWithLifecycle()

            com.mellato.ict.africa.sharkstecsignalmonitor.ui.theme.MellatoSignalMonitorTheme(
                darkTheme = isDarkModePreference.value ?: androidx.compose.foundation.isSystemInDarkTheme()
            ) {
                androidx.compose.material3.Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = Color.Black
                ) {
                    when (val session = sessionStatusState.value) {
                        // Session is still being restored: show a spinner.
                        is SessionStatus.Initializing -> {
                            Box(
                                modifier = Modifier.fillMaxSize(),
                                contentAlignment = Alignment.Center
                            ) {
                                androidx.compose.material3.CircularProgressIndicator(
                                    color = Color.Cyan
                                )
                            }
                        }
                        is SessionStatus.Authenticated -> {
                            val authedUserId = session.session.user?.id
                            val scope = androidx.compose.runtime.rememberCoroutineScope()
                            val refreshTrigger = subscriptionRefreshTrigger
                            val isSyncingProfile = androidx.compose.runtime.remember {
                                androidx.compose.runtime.mutableStateOf(true)
                            }
                            val isSyncingDataState = sessionViewModel.isSyncing.collectAsStateWithLifecycle()
                            androidx.compose.runtime.LaunchedEffect(authedUserId) {
                                subscriptionStatus.value = null
                                val local = subscriptionCheck.localVerdict()
                                if (local == null) {
                                    subscriptionStatus.value = "unlocked"
                                }
                                kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
                                    subscriptionCheck.check()
                                }
                                val decision = subscriptionCheck.verdict()
                                if (decision.status != null) {
                                    subscriptionStatus.value = decision.status
                                } else if (subscriptionStatus.value == null) {
                                    subscriptionStatus.value = "unlocked"
                                }
                                if (subscriptionCheck.verdict().status == null) {
                                    subscriptionStatus.value = "unlocked"
                                }
                                isSyncingProfile.value = false
                            }
                            when {
                                subscriptionStatus.value == null -> {
                                    Box(
                                        modifier = Modifier.fillMaxSize(),
                                        contentAlignment = Alignment.Center
                                    ) {
                                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                            androidx.compose.material3.CircularProgressIndicator(
                                                color = Color.Cyan
                                            )
                                            Spacer(modifier = Modifier.height(16.dp))
                                            Text(
                                                text = if (isSyncingDataState.value) "Restoring Surveys from Cloud..."
                                                else "Syncing Profile...",
                                                color = Color.White,
                                                fontSize = 14.sp
                                            )
                                        }
                                    }
                                }
                                subscriptionStatus.value == "auth_error" -> {
                                    androidx.compose.runtime.LaunchedEffect(Unit) {
                                        authViewModel.checkAuthError()
                                    }
                                }
                                subscriptionStatus.value == "device_locked" -> {
                                    DeviceLockedScreen(
                                        onSignOut = { authViewModel.signOut() },
                                        onClearAndReset = {
                                            signOutAndClear(
                                                scope,
                                                authedUserId,
                                                this,
                                                subscriptionStatus
                                            )
                                        },
                                        onRestartApp = {
                                            restartSession(scope, this, subscriptionStatus)
                                        }
                                    )
                                }
                                else -> MainAppContent()
                            }
                        }
                        else -> {
                            if (authViewModel.showEmailConfirmation.value) {
                                EmailConfirmationScreen(
                                    email = authViewModel.registeredEmail.value,
                                    onResendEmail = { authViewModel.resendVerification() },
                                    onBackToLogin = { authViewModel.checkEmailVerificationStatus() },
                                    onDismiss = { authViewModel.showEmailConfirmation.value = false }
                                )
                            } else {
                                AuthScreen(
                                    viewModel = authViewModel
                                )
                            }
                        }
                    }
                }
            }
        }
    }

}
