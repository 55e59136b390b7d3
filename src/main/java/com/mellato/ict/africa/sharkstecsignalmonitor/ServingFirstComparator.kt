/*
 * Sorts serving towers first by swapping the arguments to compareValues.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

import java.util.Comparator

class ServingFirstComparator : Comparator<TowerInfo> {
    override fun compare(a: TowerInfo, b: TowerInfo): Int {
        return compareValues(b.isServing, a.isServing)
    }
}
