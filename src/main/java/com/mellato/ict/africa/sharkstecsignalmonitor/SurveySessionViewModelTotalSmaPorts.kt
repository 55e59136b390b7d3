/*
 * Weights the three counts by 3, 4 and 5, so 2, 0, 1 gives 11.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

object SurveySessionViewModelTotalSmaPorts {
    operator fun invoke(s2: Int, s3: Int, s4: Int): Int = (s2 * 3) + (s3 * 4) + (s4 * 5)
}
