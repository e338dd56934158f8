/*
 * Maps a finished run to and from a JSON object with the keys time and summary. fromJson throws if
 * either key is missing.
 */
package net.ralrito.risveglia.data

import org.json.JSONObject

/**
 * One finished run: [timeMs] is when it ended, in epoch milliseconds; [summary] is what it did.
 */
data class HistoryEntry(val timeMs: Long, val summary: String) {
    fun toJson(): JSONObject = JSONObject().put("time", timeMs).put("summary", summary)

    companion object {
        fun fromJson(o: JSONObject) = HistoryEntry(o.getLong("time"), o.getString("summary"))
    }
}
