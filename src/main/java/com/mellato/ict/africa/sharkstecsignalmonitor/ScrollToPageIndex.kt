/*
 * Jumps the pager straight to the given page index without animating.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

import androidx.compose.foundation.pager.PagerState

suspend fun scrollToPageIndex(pagerState: PagerState, index: Int) {
    pagerState.scrollToPage(index)
}
