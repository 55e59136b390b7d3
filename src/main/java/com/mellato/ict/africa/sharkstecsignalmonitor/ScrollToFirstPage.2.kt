package com.mellato.ict.africa.sharkstecsignalmonitor

import androidx.compose.foundation.pager.PagerState

/**
 * Jumps without animation and suspends until the pager reaches page 0.
 */
private suspend fun scrollToFirstPage(pagerState: PagerState) {
    pagerState.scrollToPage(0)
}
