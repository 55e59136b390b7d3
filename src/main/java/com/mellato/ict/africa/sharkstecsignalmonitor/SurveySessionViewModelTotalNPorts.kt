/*
 * Weights the three counts by 3, 4 and 5, so one of each gives 12.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

object SurveySessionViewModelTotalNPorts {
    operator fun invoke(n2: Int, n3: Int, n4: Int): Int = (n2 * 3) + (n3 * 4) + (n4 * 5)
}
