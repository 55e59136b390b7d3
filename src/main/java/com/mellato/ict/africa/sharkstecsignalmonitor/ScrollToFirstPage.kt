/*
 * Jumps the pager straight to page 0 without animating, suspending until done.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

import androidx.compose.foundation.pager.PagerState

suspend fun scrollToFirstPage(pagerState: PagerState) {
    pagerState.scrollToPage(0)
}
