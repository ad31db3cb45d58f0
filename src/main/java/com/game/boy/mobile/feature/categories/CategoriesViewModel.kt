/*
 * Turns per-system game counts from the library database into a sorted list of categories, one per
 * meta system. CategoriesFlow wraps the DAO flow and, on each collect, sends every emitted list
 * through GroupingCollector, which rebuilds the category list and forwards it downstream. No
 * result is cached, so each collector of systems starts its own collection of the query flow.
 */
package com.game.boy.mobile.feature.categories

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.ui.systems.CategoryItem
import com.swordfish.lemuroid.lib.library.GameSystem
import com.swordfish.lemuroid.lib.library.metaSystemOf
import com.swordfish.lemuroid.lib.library.db.RetrogradeDatabase
import com.swordfish.lemuroid.lib.library.db.dao.SystemCount
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import app.viewmodel.DialogViewModel

class CategoriesViewModel(
retrogradeDb: RetrogradeDatabase,
appContext: Context,
) : DialogViewModel() {

fun categories(): Flow<List<CategoryItem>> = systems

val systems: Flow<List<CategoryItem>> =
CategoriesFlow(
retrogradeDb.gameDao().selectSystemsWithCount(),
appContext,
)

@Suppress("UNCHECKED_CAST")
class ViewModelFactory(
private val database: RetrogradeDatabase,
private val appContext: Context,
) : ViewModelProvider.Factory {
// modelClass is not checked: every request yields a CategoriesViewModel.
override fun <T : ViewModel> create(modelClass: Class<T>): T {
return CategoriesViewModel(database, appContext) as T
}
}

private class CategoriesFlow(
private val flow: Flow<List<SystemCount>>,
private val context: Context,
) : Flow<List<CategoryItem>> {
override suspend fun collect(collector: FlowCollector<List<CategoryItem>>) {
flow
.collect(GroupingCollector(collector, context))
}
}

// Sums the counts per meta system and sorts the result by display name
private class GroupingCollector(
    private val collector: FlowCollector<List<CategoryItem>>,
    private val context: Context,
) : FlowCollector<List<SystemCount>> {
/**
 * For counts A=3, B=0, C=2 where A and C map to one meta system, B is dropped and a single item
 * with count 5 is emitted.
 */
override suspend fun emit(value: List<SystemCount>) {
collector.emit(
value
.asSequence().filter { it.count > 0 }
.map { metaSystemOf(GameSystem.findById(it.systemId)) to it.count }
.groupBy { it.first }
.map { CategoryItem(it.key, it.value.sumOf { it.second }) }
.sortedBy { it.displayName(context) }
.toList(),
)
}
}
}
