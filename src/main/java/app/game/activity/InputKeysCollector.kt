/*
 * Converts each nullable key holder into a plain set of key codes and forwards it downstream.
 */
package app.game.activity

import input.InputKeysHolder
import kotlinx.coroutines.flow.FlowCollector

internal class InputKeysCollector(
    private val collector: FlowCollector<Set<Int>>,
) : FlowCollector<InputKeysHolder?> {
    override suspend fun emit(value: InputKeysHolder?) {
        // A null holder becomes an empty set, so downstream never receives null.
        val keys = value?.getKeys() ?: emptySet()
        collector.emit(keys)
    }
}
