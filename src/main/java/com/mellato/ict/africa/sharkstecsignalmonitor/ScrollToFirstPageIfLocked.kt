package com.mellato.ict.africa.sharkstecsignalmonitor

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState

private suspend fun scrollToFirstPageIfLocked(
    hasAccess: Boolean,
    pagerState: PagerState,
    showPaywallDialog: MutableState<Boolean>
) {
    // Without access, show the paywall and move back to the first page
    if (!hasAccess && pagerState.currentPage != 0) {
        // The dialog flag is set before scrolling, because scrollToPage suspends until the pager
        // moves.
        showPaywallDialog.value = true
        pagerState.scrollToPage(0)
    }
}
