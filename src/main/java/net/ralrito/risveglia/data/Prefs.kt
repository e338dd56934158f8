/*
 * Stores app settings and a short run history in one private SharedPreferences file. Each property
 * reads its key with a fallback default, and each write is queued with apply(). The history is
 * kept as a single JSON array string; new entries are appended, only the last ten are kept, and
 * reads return them newest first.
 */
package net.ralrito.risveglia.data

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONArray

class Prefs(ctx: Context) {
    private val sp: SharedPreferences = ctx.applicationContext.getSharedPreferences("risveglia", Context.MODE_PRIVATE)

    var delayMs: Long
        get() = sp.getLong(K_DELAY, 1000)
        set(v) = sp.edit().putLong(K_DELAY, v).apply()

    var excludeSelf: Boolean
        get() = sp.getBoolean(K_EXCL_SELF, true)
        set(v) = sp.edit().putBoolean(K_EXCL_SELF, v).apply()

    var skipPrefixes: Set<String>
        get() = sp.getStringSet(K_SKIPS, DEFAULT_SKIPS)?.toSet() ?: DEFAULT_SKIPS
        set(v) = sp.edit().putStringSet(K_SKIPS, v).apply()

    var scheduleEnabled: Boolean
        get() = sp.getBoolean(K_SCHED, false)
        set(v) = sp.edit().putBoolean(K_SCHED, v).apply()

    var scheduleDays: Int
        get() = sp.getInt(K_SCHED_DAYS, 7)
        set(v) = sp.edit().putInt(K_SCHED_DAYS, v).apply()

    fun appendHistory(entry: HistoryEntry) {
        val arr = JSONArray(sp.getString(K_HIST, "[]"))
        arr.put(entry.toJson())
        // keep last 10
        val trimmed = JSONArray()
        // For example, with 12 entries after the put, start is 2, so indices 2 to 11 are kept.
        // With 3 entries, start is clamped to 0 and all of them are kept.
        val start = (arr.length() - 10).coerceAtLeast(0)
        for (i in start until arr.length()) trimmed.put(arr.get(i))
        sp.edit().putString(K_HIST, trimmed.toString()).apply()
    }

    fun history(): List<HistoryEntry> {
        val arr = JSONArray(sp.getString(K_HIST, "[]"))
        // The list is reversed because appendHistory adds to the end, so the newest entry comes
        // first here.
        return (0 until arr.length()).map { HistoryEntry.fromJson(arr.getJSONObject(it)) }.reversed()
    }

    /**
     * Once the key is removed, both reads fall back to "[]", so history() returns an empty list.
     */
    fun clearHistory() { sp.edit().remove(K_HIST).apply() }

    companion object {
        private const val K_DELAY = "delay_ms"
        private const val K_EXCL_SELF = "excl_self"
        private const val K_SKIPS = "skip_prefixes"
        private const val K_SCHED = "sched_on"
        private const val K_SCHED_DAYS = "sched_days"
        private const val K_HIST = "history"

        val DEFAULT_SKIPS: Set<String> = setOf(
            "com.azure.authenticator",
            "com.lastpass.authenticator",
            "com.google.android.apps.authenticator",
            "com.samsung.knox.securefolder",
            "com.google.android.apps.kids.familylink",
        )
    }
}
