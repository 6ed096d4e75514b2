package com.privinia.ivest_control.ui.analytics

import androidx.compose.foundation.pager.PagerState

// Animated scroll to the given page.
suspend fun scrollToPage(pager: PagerState, page: Int) = pager.animateScrollToPage(page)
