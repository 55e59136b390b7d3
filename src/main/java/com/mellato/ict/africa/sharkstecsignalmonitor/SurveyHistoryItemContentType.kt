/*
 * Turns a per-survey content-type function into one that takes a position, reading the survey from
 * items at that index; an index outside items throws.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

class SurveyHistoryItemContentType(
    private val contentType: (SurveyEntity) -> Any?,
    private val items: List<SurveyEntity>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
