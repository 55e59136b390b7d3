/*
 * Fetches one survey by id through the given DAO and returns its nullable result unchanged.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

suspend fun getUpdatedSurvey(dao: SurveyDao, id: String): SurveyEntity? {
    return dao.getSurveyById(id)
}
