/*
 * Saves a draft, regenerates its report and reloads it, then uploads and syncs it when a user is
 * signed in, with a toast for each outcome. Database and sync work runs on the IO dispatcher,
 * while UI feedback runs on Main. The isDraftSyncing flag stays set for the whole run and is
 * cleared in finally, even on failure.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class SurveyDraftSaver(
    private val app: SignalMonitorApp?,
    private val isDraftSyncing: MutableState<Boolean>,
    private val saveSurvey: suspend (Boolean) -> String,
    private val dao: SurveyDao,
    private val context: Context,
    private val userId: String,
    private val towers: State<List<TowerInfo>>,
    private val sessionViewModel: SurveySessionViewModel
) {
    suspend operator fun invoke() {
        isDraftSyncing.value = true
        try {
            // The id from this save keys the report regeneration and the reload that follow.
            val id = withContext(Dispatchers.IO) { saveSurveyAndGetId(saveSurvey) }
            withContext(Dispatchers.IO) {
                regenerateSurveyReport(dao, id, context, userId, towers)
            }
            val updated = withContext(Dispatchers.IO) {
                getUpdatedSurvey(dao, id)
            }
            withContext(Dispatchers.Main) {
                if (updated != null) showDraftSaved(sessionViewModel, updated, context)
            }
            val userIdRemote = app?.authRepository?.currentUser?.id ?: ""
            // Without a signed-in user or a stored entity the remote sync is skipped
            if (userIdRemote.isEmpty() || updated == null) {
                withContext(Dispatchers.Main) { progressSavedToast(context) }
                return
            }
            withContext(Dispatchers.IO) {
                uploadAndSync(app, updated, context)
            }
            withContext(Dispatchers.Main) { draftSyncedToast(context) }
        } catch (e: Exception) {
            // Any failure in the chain lands here, so the later steps are skipped and the user
            // sees the error toast.
            e.printStackTrace()
            withContext(Dispatchers.Main) { syncFailedToast(context, e) }
        } finally {
            isDraftSyncing.value = false
        }
    }
}
