/*
 * Sums the three antenna counts into one total without range checks.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

object SurveySessionViewModelTotalAntennas {
    operator fun invoke(d: Int, f: Int, o: Int): Int = d + f + o
}
