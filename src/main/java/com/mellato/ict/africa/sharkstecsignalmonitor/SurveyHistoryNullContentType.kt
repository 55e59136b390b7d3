package com.mellato.ict.africa.sharkstecsignalmonitor

object SurveyHistoryNullContentType : (Any?) -> Nothing? {
    /**
     * Ignores the item and always returns null, so no content type is given.
     */
    override fun invoke(item: Any?): Nothing? = null
}
