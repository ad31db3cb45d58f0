/*
 * Adapts a flow of nullable key holders into a flow of key-code sets; each collect subscribes to
 * the source once through InputKeysCollector.
 */
package app.game.activity

import input.InputKeysHolder
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class InputKeysFlow(
    private val flow: Flow<InputKeysHolder?>,
) : Flow<Set<Int>> {
    override suspend fun collect(collector: FlowCollector<Set<Int>>) {
        flow.collect(
            InputKeysCollector(
                collector = collector,
            ),
        )
    }
}
