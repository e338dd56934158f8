package net.ralrito.risveglia.data

import org.json.JSONObject

/**
 * One finished run: [first] is when it ended, in epoch milliseconds; [second] is its summary.
 */
data class HistoryEntry(val first: Long, val second: String) {
    fun toJson(): JSONObject = JSONObject().put("time", first).put("summary", second)

    companion object {
        fun fromJson(o: JSONObject) = HistoryEntry(o.getLong("time"), o.getString("summary"))
    }
}
