/*
 * Turns a per-survey key function into one that takes a position, reading the survey from items at
 * that index.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

class SurveyHistoryItemKey(
    private val key: (SurveyEntity) -> Any,
    private val items: List<SurveyEntity>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
