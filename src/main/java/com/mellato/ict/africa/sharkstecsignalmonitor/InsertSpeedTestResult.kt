/*
 * Copies one speed-test measurement into a SpeedTestResultEntity, tags it with the survey id, the
 * interface name and the before/after flag, and stores it through the DAO.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

suspend fun insertSpeedTestResult(
    dao: SurveyDao,
    surveyId: String,
    name: String,
    result: SpeedTestResult,
    isBefore: Boolean
) {
    dao.insertSpeedTest(
        SpeedTestResultEntity(
            surveyId = surveyId,
            interfaceName = name,
            downloadSpeed = result.download,
            uploadSpeed = result.upload,
            ping = result.ping,
            jitter = result.jitter,
            isBefore = isBefore
        )
    )
}
