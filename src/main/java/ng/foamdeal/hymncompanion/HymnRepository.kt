/*
 * Serves hymn lists and single hymns from a read-only SQLite library copied out of app assets.
 * open builds one shared instance: it installs the file if absent, checks that it holds hymns and
 * loads the category catalogue. Only then do search and hymn read rows, through shared cursor
 * helpers that tag each summary with its categories.
 */
package ng.foamdeal.hymncompanion

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import java.io.File
import java.io.FileOutputStream
import java.util.Locale

class HymnRepository private constructor(
    private val database: SQLiteDatabase,
    val categories: CategoryCatalogue,
) {
    fun search(query: String): List<HymnSummary> {
        val text = query.trim().take(200)
        // An empty query lists the whole library in its natural order.
        if (text.isEmpty()) {
            return database.rawQuery(
                "SELECT id, number, title, notes_available, status FROM hymns ORDER BY ordinal",
                null,
            ).use { summaries(it) }
        }
        // Letter and digit runs, at most 12, become prefix terms for the full-text table, so
        // "amazing gr" yields "amazing*" AND "gr*".
        val terms = Regex("[\\p{L}\\p{N}]+").findAll(text)
            .map { it.value }
            .take(12)
            .toList()
        val matchQuery = terms.joinToString(" AND ") { "\"$it*\"" }
        // Backslash is escaped first so the backslashes added before % and _ are not doubled,
        // letting LIKE treat those characters literally.
        val escaped = text.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_")
        // Lets "007" match number 7, and turns an all-zero query such as "000" into "0" rather
        // than empty.
        val numericId = text.trimStart('0').ifEmpty { "0" }.lowercase(Locale.ROOT)
        // Without terms the MATCH branch and its argument are dropped together, keeping
        // placeholders aligned with args.
        val searchClause = if (terms.isEmpty()) {
            "(lower(number)=lower(?) OR lower(ltrim(number, '0'))=? OR title LIKE ? ESCAPE '\\')"
        } else {
            "(lower(number)=lower(?) OR lower(ltrim(number, '0'))=? OR title LIKE ? ESCAPE '\\' OR rowid IN " +
                "(SELECT rowid FROM hymns_search WHERE hymns_search MATCH ?))"
        }
        // Order must follow the placeholders: the WHERE arguments first, then three for the
        // ranking CASE; filtering uses a contains pattern, ranking a prefix pattern.
        val args = buildList {
            add(text)
            add(numericId)
            add("%$escaped%")
            if (terms.isNotEmpty()) add(matchQuery)
            add(text)
            add(numericId)
            add("$escaped%")
        }
        // An exact number ranks before a zero-trimmed number, which ranks before a title prefix,
        // then other hits; ties keep library order.
        val sql = """
            SELECT id, number, title, notes_available, status FROM hymns
            WHERE $searchClause
            ORDER BY CASE
                WHEN lower(number)=lower(?) THEN 0
                WHEN lower(ltrim(number, '0'))=? THEN 1
                WHEN title LIKE ? ESCAPE '\' THEN 2
                ELSE 3 END, ordinal
        """.trimIndent()
        return database.rawQuery(sql, args.toTypedArray()).use { summaries(it) }
    }

    fun hymn(id: String): Hymn = database.rawQuery(
        "SELECT id, number, title, notes_available, status, content_json FROM hymns WHERE id = ?",
        arrayOf(id),
    ).use { cursor ->
        if (!cursor.moveToFirst()) throw IllegalStateException("Hymn not found")
        val summary = summary(cursor)
        Hymn(summary, parsePages(cursor.getString(5)))
    }

    private fun summaries(cursor: Cursor): List<HymnSummary> =
        buildList {
            while (cursor.moveToNext()) add(summary(cursor))
        }

    private fun summary(cursor: Cursor): HymnSummary =
        HymnSummary(
            id = cursor.getString(0),
            number = cursor.getString(1),
            title = cursor.getString(2),
            hasNotes = cursor.getInt(3) == 1,
            status = cursor.getString(4),
            categoryIds = categories.forHymn(cursor.getString(0)),
        )

    companion object {
        @Volatile private var instance: HymnRepository? = null

        @Synchronized
        fun open(context: Context): HymnRepository {
            // Once a call succeeds, later calls reuse that instance.
            instance?.let { return it }
            val destination = File(context.noBackupFilesDir, "hymns-v6.db")
            if (!destination.exists()) {
                // Copying to a side file, syncing it and then renaming means the final name
                // appears only after a complete copy, so an interrupted install is redone on the
                // next open.
                val temporary = File(destination.parentFile, "${destination.name}.installing")
                context.assets.open("library.db").use { input ->
                    FileOutputStream(temporary).use { output ->
                        input.copyTo(output)
                        output.fd.sync()
                    }
                }
                if (!temporary.renameTo(destination)) throw IllegalStateException("Library installation failed")
            }
            val database = SQLiteDatabase.openDatabase(destination.path, null, SQLiteDatabase.OPEN_READONLY)
            try {
                database.rawQuery("SELECT count(*) FROM hymns", null).use { cursor ->
                    if (!cursor.moveToFirst() || cursor.getInt(0) <= 0) {
                        throw IllegalStateException("The hymn library is empty")
                    }
                }
                val hymnIds = database.rawQuery("SELECT id FROM hymns", null).use { cursor ->
                    buildSet { while (cursor.moveToNext()) add(cursor.getString(0)) }
                }
                val categories = CategoryCatalogue.load(context, hymnIds)
                return HymnRepository(database, categories).also { instance = it }
            } catch (error: Exception) {
                database.close()
                throw error
            }
        }
    }
}
