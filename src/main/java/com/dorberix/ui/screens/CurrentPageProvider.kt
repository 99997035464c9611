/*
 * Exposes a pager's current page as a no-argument function, read afresh on each call.
 */
package com.dorberix.ui.screens

import androidx.compose.foundation.pager.PagerState

internal class CurrentPageProvider(private val pagerState: PagerState) : () -> Int {
    override fun invoke() = pagerState.currentPage
}
