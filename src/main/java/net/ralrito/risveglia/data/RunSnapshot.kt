/*
 * Immutable progress record for one run; the defaults describe an idle run with no counts.
 */
package net.ralrito.risveglia.data

data class RunSnapshot(
    val running: Boolean = false,
    val total: Int = 0,
    val index: Int = 0,
    val currentPkg: String = "",
    val currentLabel: String = "",
    val skipped: Int = 0,
    val errors: Int = 0,
    val startMs: Long = 0,
    val lastSummary: String? = null,
)
