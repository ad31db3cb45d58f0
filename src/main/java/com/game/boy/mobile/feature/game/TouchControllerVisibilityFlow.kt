/*
 * Wraps a flow of lists and emits, for each list, whether it is empty.
 */
package com.game.boy.mobile.feature.game

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class TouchControllerVisibilityFlow(private val flow: Flow<List<*>>) :
    Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(
            object : FlowCollector<List<*>> {
                override suspend fun emit(value: List<*>) {
                    // An empty list yields true, and a list with any element yields false.
                    collector.emit(value.isEmpty())
                }
            }
        )
    }
}
