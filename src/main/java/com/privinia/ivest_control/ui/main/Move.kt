package com.privinia.ivest_control.ui.main

/**
 * Sort order follows list order and starts at 1: [7, 3] gives 7→1, 3→2.
 */
internal suspend fun MainViewModel.move(list: List<Long>) {
    list.forEachIndexed { i, id -> repo.setPortfolioSort(id, i + 1) }
}
