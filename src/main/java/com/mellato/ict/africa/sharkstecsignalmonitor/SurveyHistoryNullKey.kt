package com.mellato.ict.africa.sharkstecsignalmonitor

object SurveyHistoryNullKey : (Any?) -> Nothing? {
    /**
     * Ignores the item and always returns null, so no key is given.
     */
    override fun invoke(item: Any?): Nothing? = null
}
