/*
 * Uploads each locally stored survey of the signed-in user through the app's survey repository as
 * a background WorkManager job, and deletes local records whose id or client name is blank. The
 * worker gets its database, auth and survey repositories from the application object, so it fails
 * outright if the application context is not SignalMonitorApp. The companion schedules the worker
 * in two ways, both waiting for a connected network: a one-time run that replaces any pending one,
 * and a periodic run every 4 hours that keeps an existing schedule.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

import android.content.Context
import android.util.Log
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

class SurveySyncWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val app = applicationContext as? SignalMonitorApp
            ?: return Result.failure()

        // With no signed-in user nothing is synced, and the run still counts as success so
        // WorkManager does not retry it.
        val userId = app.authRepository.getCurrentUser()?.id
            ?: return Result.success()

        return try {
            val localSurveys = app.database.surveyDao().getAllSurveys(userId)

            for (survey in localSurveys) {
                // Records with a blank id or client name are never uploaded; they are deleted
                // instead.
                if (survey.id.isNotBlank() && survey.clientName.isNotBlank()) {
                    app.surveyRepository.uploadSurvey(survey)
                } else {
                    Log.w("SurveySyncWorker", "Deleting invalid empty/corrupt local record with blank metadata.")
                    app.database.surveyDao().deleteSurvey(survey)
                }
            }

            Result.success()
        } catch (e: Exception) {
            Log.e("SurveySyncWorker", "Sync failed: ${e.message}")
            Result.retry()
        }
    }

    companion object {
        /**
         * Trigger an immediate sync attempt only when network is available.
         * Use ExistingWorkPolicy.REPLACE to cancel any pending sync job and avoid duplicates.
         */
        fun enqueueSync(context: Context) {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            val request = OneTimeWorkRequestBuilder<SurveySyncWorker>()
                .setConstraints(constraints)
                .build()

            WorkManager.getInstance(context).enqueueUniqueWork(
                "SurveySyncWorker_OneTime",
                ExistingWorkPolicy.REPLACE,
                request
            )
        }

        /**
         * Schedule background sync every 4 hours.
         */
        fun schedulePeriodicSync(context: Context) {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            val request = PeriodicWorkRequestBuilder<SurveySyncWorker>(4, TimeUnit.HOURS)
                .setConstraints(constraints)
                .build()

            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                "SurveySyncWorker_Periodic",
                ExistingPeriodicWorkPolicy.KEEP,
                request
            )
        }
    }
}
