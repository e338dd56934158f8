/*
 * Holds one process-wide RunSnapshot, exposed read-only as a StateFlow. update replaces the value
 * with the block's result, and reset restores the defaults.
 */
package net.ralrito.risveglia.data

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object RunState {
    private val _flow = MutableStateFlow(RunSnapshot())
    val flow: StateFlow<RunSnapshot> = _flow

    @Volatile var stopRequested: Boolean = false

    fun update(block: (RunSnapshot) -> RunSnapshot) {
        _flow.value = block(_flow.value)
    }

    fun reset() { _flow.value = RunSnapshot() }
}
