/*
 * Keeps source roots as one JSON array string in private SharedPreferences. Every read parses the
 * string afresh, and add and remove are read-modify-write cycles over getAll that rewrite the
 * whole array.
 */
package su.elletia.brightlist.data

import android.content.Context
import android.net.Uri
import org.json.JSONArray
import org.json.JSONObject

/** Хранилище корней источников: JSON-массив в SharedPreferences. */
class SourceStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** Все сохранённые корни в порядке добавления. */
    fun getAll(): List<SourceRoot> {
        val raw = prefs.getString(KEY_SOURCES, null) ?: return emptyList()
        val array = JSONArray(raw)
        // Bad elements are dropped: a non-object or an empty uri gives null; a missing name falls
        // back to the uri string.
        return (0 until array.length()).mapNotNull { i ->
            val obj = array.optJSONObject(i) ?: return@mapNotNull null
            val uriString = obj.optString(FIELD_URI, "")
            if (uriString.isEmpty()) null
            else SourceRoot(uri = Uri.parse(uriString), name = obj.optString(FIELD_NAME, uriString))
        }
    }

    /** Добавляет корень в конец, заменяя прежний с тем же uri. */
    fun add(root: SourceRoot) {
        // Example: saved [A, B] plus a new A' gives [B, A'], the old A removed and A' appended.
        val updated = getAll().filterNot { it.uri == root.uri } + root
        save(updated)
    }

    /** Удаляет корень только из индекса (грант не отзывается). */
    fun remove(uri: Uri) {
        save(getAll().filterNot { it.uri == uri })
    }

    private fun save(roots: List<SourceRoot>) {
        val array = JSONArray()
        roots.forEach {
            array.put(JSONObject().put(FIELD_URI, it.uri.toString()).put(FIELD_NAME, it.name))
        }
        prefs.edit().putString(KEY_SOURCES, array.toString()).apply()
    }

    private companion object {
        const val PREFS_NAME = "brightlist_sources"
        const val KEY_SOURCES = "sources"
        const val FIELD_URI = "uri"
        const val FIELD_NAME = "name"
    }
}
