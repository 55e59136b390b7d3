package com.mellato.ict.africa.sharkstecsignalmonitor

import android.hardware.SensorEventListener
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.lifecycle.AbstractSavedStateViewModelFactory
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.savedstate.SavedStateRegistryOwner
import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.android.gms.maps.model.LatLng
import com.mellato.signalmonitor.data.repository.SubscriptionRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The pager and permission APIs used here are experimental and need explicit opt-in.
 */
@OptIn(ExperimentalPermissionsApi::class, ExperimentalFoundationApi::class)
class MainActivity : ComponentActivity(), SensorEventListener {

    /**
     * Each reading is its own MutableState holding a key-value map, such as "SIM_SLOT", so one
     * entry can be replaced without rebuilding the list.
     */
    private val metricsListState = mutableStateListOf<MutableState<Map<String, String>>>()
    private val towersState = mutableStateOf<List<TowerInfo>>(emptyList())
    private val currentLocation = mutableStateOf<LatLng?>(null)
    /**
     * These lateinit states must be assigned before the first composition reads them, or access
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var deviceHeading: MutableFloatState
    private lateinit var sensorAccuracy: MutableIntState
    private lateinit var isGmsAvailable: MutableState<Boolean>

    // Keeps readings from enabled SIM slots only; a missing slot counts as slot 0,
    // any other slot is always shown.
    private fun filterMetricsBySim(
        sim1Enabled: MutableState<Boolean>,
        sim2Enabled: MutableState<Boolean>
    ): List<Map<String, String>> {
        return metricsListState.map { it.value }.filter { map ->
            when (map["SIM_SLOT"]?.toIntOrNull() ?: 0) {
                0 -> readSim1Enabled(sim1Enabled)
                1 -> readSim2Enabled(sim2Enabled)
                else -> true
            }
        }
    }
    private fun readFilteredMetrics(filteredMetrics: State<List<Map<String, String>>>): List<Map<String, String>> = filteredMetrics.value

    private fun handleTabClick(
        isLockedTab: Boolean,
        scope: CoroutineScope,
        showPaywallDialog: MutableState<Boolean>,
        pagerState: PagerState,
        index: Int
    ) {
        // A locked tab opens the paywall and scrolls back to the current page, so the pager stays
        // on the page it was already showing.
        if (isLockedTab) {
            setPaywallDialog(showPaywallDialog, true)
            scope.launch { pagerState.animateScrollToPage(pagerState.currentPage) }
        } else {
            // animateScrollToPage suspends, so it runs in the given scope rather than in the click
            // handler.
            scope.launch { pagerState.animateScrollToPage(index) }
        }
    }

    private fun readBoosters(boosters: State<List<BoosterCatalogItemEntity>>): List<BoosterCatalogItemEntity> = boosters.value
    private fun readHardwareItems(hardwareItems: State<List<HardwareItemEntity>>): List<HardwareItemEntity> = hardwareItems.value
    private fun readCurrentSurveyId(currentSurveyId: State<String>): String = currentSurveyId.value

    @Composable
    private fun PagerScope.HorizontalPagerPage(
        gaugeActiveStates: SnapshotStateMap<String, Boolean>,
        filteredMetricsState: State<List<Map<String, String>>>,
        filteredMetrics: State<List<Map<String, String>>>,
        isProUserState: State<Boolean>,
        isTrialActiveState: State<Boolean>,
        showPaywallDialog: MutableState<Boolean>,
        userId: State<String>,
        currentSurveyId: State<String>,
        page: Int
    ) {
        sessionViewModel.boosters.collectAsStateWithLifecycle()
        val hardwareItems = sessionViewModel.hardwareItems.collectAsStateWithLifecycle()
        // Pages 0 to 6 each map to one screen; any other index renders nothing.
        when (page) {
            0 -> MainContent(readFilteredMetrics(filteredMetrics), sessionViewModel, readProUser(isProUserState), gaugeActiveStates)
            1 -> ReadingsContent(readFilteredMetrics(filteredMetrics))
            // Heading and accuracy are read from their float and int states here, so this page
            // recomposes when the sensor values change.
            2 -> AlignmentAssistantPage(readFilteredMetrics(filteredMetrics), towersState.value, currentLocation.value, deviceHeading.floatValue, sensorAccuracy.intValue)
            3 -> MapsContent(towersState.value, currentLocation.value, readProUser(isProUserState), isGmsAvailable.value)
            // This page gets the State objects for metrics and towers rather than their current
            // values, so it can read fresh data itself. Clinometer degrees are fixed at 0.
            4 -> ProfessionalSurveyPage(
                metricsList = filteredMetricsState,
                towers = towersState,
                currentLocation = currentLocation.value,
                clinometerDegrees = 0f,
                deviceHeading = deviceHeading.floatValue,
                deviceAccuracy = sensorAccuracy.intValue,
                viewModel = sessionViewModel,
                isProUser = readProUser(isProUserState),
                isTrialActive = readTrialActive(isTrialActiveState),
                onShowPaywall = { setPaywallDialog(showPaywallDialog, true) },
                userId = readUserId(userId),
                hardwareItems = readHardwareItems(hardwareItems)
            )
            5 -> SpeedTestPage(filteredMetrics = readFilteredMetrics(filteredMetrics), currentSurveyId = readCurrentSurveyId(currentSurveyId))
            6 -> RawDataPage(allMetrics = readFilteredMetrics(filteredMetrics))
        }
    }

    class SurveySessionViewModelFactory(
        owner: SavedStateRegistryOwner,
        private val dao: SurveyDao,
        private val repository: SurveyRepository,
        private val antennaRepository: AntennaRepository,
        private val hardwareCatalogRepository: HardwareCatalogRepository,
        defaultArgs: Bundle? = null
    ) : AbstractSavedStateViewModelFactory(owner, defaultArgs) {
        /**
         * create ignores modelClass and always builds SurveySessionViewModel, so this factory must
         * only be asked for that class or the cast fails at the call site.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(key: String, modelClass: Class<T>, handle: SavedStateHandle): T {
            return SurveySessionViewModel(dao, repository, antennaRepository, hardwareCatalogRepository, handle) as T
        }
    }

    class AuthViewModelFactory(private val authRepository: SupabaseAuthRepository, private val techProfileRepository: TechProfileRepository, private val userPrefs: UserPreferencesRepository) : ViewModelProvider.Factory {
        /**
         * Always returns AuthViewModel whatever class is requested.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = AuthViewModel(authRepository, techProfileRepository, userPrefs) as T
    }

    class SubscriptionViewModelFactory(
        private val repository: UserPreferencesRepository,
        private val api: SupabaseApi,
        private val techProfileRepository: TechProfileRepository,
        private val authRepository: SupabaseAuthRepository,
        private val subscriptionRepository: SubscriptionRepository
    ) : ViewModelProvider.Factory {
        /**
         * Always returns SubscriptionViewModel whatever class is requested.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = SubscriptionViewModel(repository, api, techProfileRepository, authRepository, subscriptionRepository) as T
    }
}
