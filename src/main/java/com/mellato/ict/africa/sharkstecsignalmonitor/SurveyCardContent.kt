/*
 * Draws one survey's summary card. On the left is a column with the client names, site address and
 * a formatted date; on the right are the edit/lock and share actions. The data class holds the
 * survey, a locale, an access flag and callbacks, and keeps no state of its own. Content is a
 * ColumnScope extension, so it can only be called inside a Column's content lambda. Every tap or
 * long press is passed back to the caller through the callbacks.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Each lambda receives this card's survey, except onShowPaywall, which takes no arguments. Because
 * this is a data class, two instances with the same survey, locale, flag and lambda references
 * compare equal.
 */
data class SurveyCardContent(
    val survey: SurveyEntity,
    val locale: Locale,
    val onUnlockSurvey: (SurveyEntity) -> Unit,
    val onSelectSurvey: (SurveyEntity) -> Unit,
    val hasAccess: Boolean,
    val onShareReport: (SurveyEntity) -> Unit,
    val onShowPaywall: () -> Unit
) {
    /**
     * The opt-in is required for combinedClickable, which provides the separate long-press handler
     * below.
     */
    @OptIn(ExperimentalFoundationApi::class)
    @androidx.compose.runtime.Composable
    fun ColumnScope.Content() {
        // Display company name if present, otherwise use personal client name
        val primaryName = if (survey.clientCompanyName.isNotBlank()) {
            survey.clientCompanyName
        } else {
            survey.clientName
        }

        // If company name exists, use the personal name as the subtitle
        val secondaryName = if (survey.clientCompanyName.isNotBlank()) {
            survey.clientName
        } else {
            ""
        }

        Row(
            modifier = Modifier.padding(12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start) {
                Text(
                    text = primaryName,
                    color = Color.White,
                    fontWeight = FontWeight.Bold)
                // With company "Acme" and client "Jo", the lines read "Acme" then "Jo". With a
                // blank company, the first line reads "Jo", secondaryName is empty, and this line
                // is skipped. It is also skipped when the company is set but clientName is blank.
                if (secondaryName.isNotBlank()) {
                    Text(
                        text = secondaryName,
                        color = Color.Cyan.copy(alpha = 0.8f),
                        fontSize = 13.sp)
                }
                Text(
                    text = survey.siteAddress,
                    color = Color.Gray,
                    fontSize = 12.sp)
                // survey.date is passed to Date(Long), so it is read as epoch milliseconds. Both
                // formatters use the supplied locale, so the AM/PM marker follows it. The result
                // is the day/month/year date, a space, then the 12-hour time.
                val timeFormat = SimpleDateFormat("h:mm a", locale)
                val dateString = SimpleDateFormat("dd/MM/yyyy", locale).format(Date(survey.date)) +
                        " " + timeFormat.format(Date(survey.date))
                Text(
                    text = "Date: $dateString",
                    color = Color.Cyan,
                    fontSize = 10.sp)
            }

            Row(verticalAlignment = Alignment.Top) {
                // Lock or Edit action: long press unlocks, tap selects the survey
                Box(
                    modifier = Modifier
                        .size(48.dp)
                        .combinedClickable(
                            onLongClick = {
                                onUnlockSurvey(survey)
                            },
                            onClick = {
                                onSelectSurvey(survey)
                            }
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    // Only the icon and its tint depend on isLocked: a locked survey shows a cyan
                    // lock, and any other survey shows a light-gray pencil. The tap and long-press
                    // handlers are the same in both cases.
                    Icon(
                        imageVector = if (survey.isLocked) Icons.Default.Lock else Icons.Default.Edit,
                        contentDescription = "Edit or Unlock Survey",
                        modifier = Modifier.size(20.dp),
                        tint = if (survey.isLocked) Color.Cyan else Color.LightGray
                    )
                }

                // Share action; shows the paywall when there is no access
                IconButton(
                    onClick = {
                        if (hasAccess) {
                            onShareReport(survey)
                        } else {
                            onShowPaywall()
                        }
                    },
                ) {
                    Icon(
                        imageVector = Icons.Default.Share,
                        contentDescription = "Share Report",
                        tint = Color.White
                    )
                }
            }
        }
    }
}
