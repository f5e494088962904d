/*
 * Keeps a user's personal hymn data in SQLite and publishes an in-memory snapshot of it as a
 * StateFlow. That data is favorites, recently opened hymns with their reading positions, and
 * service lists with sections and items. Every mutation goes through change, which holds a mutex
 * on the IO dispatcher and runs the edit in one transaction. It then reloads the whole snapshot,
 * checks that a backup of it still fits the size limit, commits, and only then replaces the
 * published state. Validation reads the current data from that published snapshot, so the snapshot
 * must match the tables after each commit. Backups and single service lists move through versioned
 * JSON documents, and these are checked for size, nesting, format, library and field rules before
 * anything is written.
 */
package ng.foamdeal.hymncompanion

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Instances are built only by create, through open or openForTest; hymnIds is the set that
 * checkHymn accepts for every write and import.
 */
class PersonalLibrary private constructor(
    private val helper: PersonalDatabase,
    private val hymnIds: Set<String>,
    initial: PersonalSnapshot,
) {
    /**
     * Serializes every read and change block, so a snapshot check and the database write that
     * depends on it never interleave with another call.
     */
    private val mutex = Mutex()
    /**
     * Holds the last committed snapshot; only change assigns it, after its transaction has
     * committed.
     */
    private val mutableState = MutableStateFlow(initial)
    val state: StateFlow<PersonalSnapshot> = mutableState.asStateFlow()

    /**
     * The choice between delete and insert comes from the published snapshot, not from a database
     * query: a hymn that is present is removed and an absent one is added.
     */
    suspend fun toggleFavorite(hymnId: String): Unit = change { db ->
        checkHymn(hymnId)
        if (hymnId in mutableState.value.favorites)
            db.delete("favorites", "hymn_id=?", arrayOf(hymnId))
        else db.insertOrThrow("favorites", null, values("hymn_id" to hymnId))
    }

    /**
     * Refreshes openedAt but keeps the page and notesView from an existing recent entry; a hymn
     * not yet in recents starts at page 0 with notes off.
     */
    suspend fun markOpened(hymnId: String) = change { db ->
        checkHymn(hymnId)
        val previous = mutableState.value.recents.firstOrNull { it.hymnId == hymnId }
        db.writeRecent(RecentHymn(hymnId, System.currentTimeMillis(), previous?.page ?: 0, previous?.notesView ?: false))
        db.trimRecents()
    }

    /**
     * Keeps the entry's original openedAt, so saving a position does not change the recents order;
     * a hymn not yet in recents is added with the current time.
     */
    suspend fun saveReadingPosition(hymnId: String, page: Int, notesView: Boolean) = change { db ->
        checkHymn(hymnId)
        require(page in 0..MAX_PAGE) { "Invalid reading position" }
        val previous = mutableState.value.recents.firstOrNull { it.hymnId == hymnId }
        db.writeRecent(RecentHymn(hymnId, previous?.openedAt ?: System.currentTimeMillis(), page, notesView))
        db.trimRecents()
    }

    /**
     * Returns the new service ID. An empty templateId means no sections; a non-empty ID not found
     * in ServiceTemplates.byId throws before anything is written.
     */
    suspend fun createService(name: String, templateId: String = ""): String = change { db ->
        require(mutableState.value.services.size < MAX_SERVICES) { "The service list limit has been reached" }
        val template = templateId.takeIf { it.isNotEmpty() }?.let { id ->
            ServiceTemplates.byId[id] ?: throw IllegalArgumentException("Template not found")
        }
        // Each template section gets a fresh ID, so services built from the same template never
        // share section IDs.
        val service = ServiceList(
            newId(),
            checkName(name),
            System.currentTimeMillis(),
            sections = template?.sections?.map { ServiceSection(newId(), it.name, it.categoryIds) }.orEmpty(),
            templateId = templateId,
        )
        db.writeService(service)
        service.id
    }

    /**
     * service(serviceId) runs first only to throw when the list does not exist.
     */
    suspend fun renameService(serviceId: String, name: String): Unit = change { db ->
        service(serviceId)
        db.update("services", values("name" to checkName(name)), "id=?", arrayOf(serviceId))
    }

    suspend fun deleteService(serviceId: String): Unit = change { db ->
        service(serviceId)
        db.delete("services", "id=?", arrayOf(serviceId))
    }

    /**
     * Returns the new item ID. When sectionId names an existing section, the item's label is that
     * section's name and the section argument is ignored; an empty sectionId leaves the item
     * unsectioned with the given label.
     */
    suspend fun addToService(
        serviceId: String,
        hymnId: String,
        section: String = "",
        notes: String = "",
        sectionId: String = "",
    ): String = change { db ->
        checkHymn(hymnId)
        val current = service(serviceId)
        // The per-service cap of 1,000 items and the library-wide cap of 10,000 are both checked
        // against the snapshot before the insert.
        require(current.items.size < MAX_ITEMS_PER_SERVICE) { "This service list is full" }
        require(mutableState.value.services.sumOf { it.items.size } < MAX_TOTAL_ITEMS) { "The saved hymn limit has been reached" }
        val target = checkedSection(current, sectionId)
        val item = ServiceItem(newId(), hymnId, target?.name ?: checkSection(section), checkNotes(notes), sectionId)
        // The item is first written at the end position; the following reorder then moves it into
        // its section's group.
        db.writeItem(serviceId, item, current.items.size)
        // Renumbers every item so those in sections follow the section order and unsectioned ones
        // come last. For example, sections [A, B] with new item in A and items [a1(A), b1(B)] give
        // positions a1=0, new=1, b1=2.
        db.reorder(serviceId, orderedItems(current.sections, current.items + item))
        item.id
    }

    suspend fun removeFromService(serviceId: String, itemId: String) = change { db ->
        val current = service(serviceId)
        require(current.items.any { it.id == itemId }) { "Service item not found" }
        db.delete("service_items", "service_id=? AND id=?", arrayOf(serviceId, itemId))
        // Renumbers the remaining items from 0, so positions stay gap-free after the delete.
        db.reorder(serviceId, current.items.filterNot { it.id == itemId })
    }

    /**
     * toIndex is an index into the whole item list, not into the section. For items [a(s1), b(s1),
     * c(s2)], moving a to 1 gives [b, a, c], while moving a to 2 fails because c is in s2.
     */
    suspend fun moveServiceItem(serviceId: String, itemId: String, toIndex: Int) = change { db ->
        val current = service(serviceId).items.toMutableList()
        require(toIndex in current.indices) { "Invalid service item position" }
        val from = current.indexOfFirst { it.id == itemId }
        require(from >= 0) { "Service item not found" }
        require(current[from].sectionId == current[toIndex].sectionId) { "Use Edit to move this hymn to another section" }
        // Because the item is removed before it is inserted, it ends up exactly at toIndex in the
        // final list, whichever way it moves.
        current.add(toIndex, current.removeAt(from))
        db.reorder(serviceId, current)
    }

    /**
     * A null sectionId keeps the item's current section and an empty one makes it unsectioned; the
     * stored label becomes the target section's name when there is one, otherwise the section
     * argument.
     */
    suspend fun setItemDetails(serviceId: String, itemId: String, section: String, notes: String, sectionId: String? = null) = change { db ->
        val current = service(serviceId)
        val existing = current.items.firstOrNull { it.id == itemId } ?: throw IllegalArgumentException("Service item not found")
        val targetId = sectionId ?: existing.sectionId
        val target = checkedSection(current, targetId)
        val label = target?.name ?: checkSection(section)
        db.update("service_items", values("section" to label, "notes" to checkNotes(notes), "section_id" to targetId), "service_id=? AND id=?", arrayOf(serviceId, itemId))
        // Only sectionId matters to orderedItems, so the copy leaves the label unchanged.
        db.reorder(serviceId, orderedItems(current.sections, current.items.map { if (it.id == itemId) it.copy(sectionId = targetId) else it }))
    }

    /**
     * Only the hymn changes; the item's section, notes and position stay as they are.
     */
    suspend fun replaceHymn(serviceId: String, itemId: String, hymnId: String): Unit = change { db ->
        checkHymn(hymnId)
        require(service(serviceId).items.any { it.id == itemId }) { "Service item not found" }
        db.update("service_items", values("hymn_id" to hymnId), "service_id=? AND id=?", arrayOf(serviceId, itemId))
    }

    /**
     * The new section is appended last, and saveSections both stores the section list and
     * renumbers the items; up to 60 sections are allowed per service.
     */
    suspend fun addSection(serviceId: String, name: String, categoryIds: Set<String>): String = change { db ->
        val current = service(serviceId)
        require(current.sections.size < MAX_SECTIONS) { "This service has reached the section limit" }
        val section = ServiceSection(newId(), checkName(name), checkCategories(categoryIds))
        db.saveSections(current, current.sections + section)
        section.id
    }

    suspend fun editSection(serviceId: String, sectionId: String, name: String, categoryIds: Set<String>): Unit = change { db ->
        val current = service(serviceId)
        checkNotNull(checkedSection(current, sectionId)) { "Section not found" }
        val label = checkName(name)
        val sections = current.sections.map { if (it.id == sectionId) it.copy(name = label, categoryIds = checkCategories(categoryIds)) else it }
        db.saveSections(current, sections)
        // Items keep a copy of their section's name, so renaming the section must also rewrite
        // that label on every item in it.
        db.update("service_items", values("section" to label), "service_id=? AND section_id=?", arrayOf(serviceId, sectionId))
    }

    /**
     * The same removeAt/add step as moveServiceItem; saveSections then regroups the items to
     * follow the new section order.
     */
    suspend fun moveSection(serviceId: String, sectionId: String, toIndex: Int) = change { db ->
        val current = service(serviceId)
        val sections = current.sections.toMutableList()
        val from = sections.indexOfFirst { it.id == sectionId }
        require(from >= 0 && toIndex in sections.indices) { "Invalid section position" }
        sections.add(toIndex, sections.removeAt(from))
        db.saveSections(current, sections)
    }

    /**
     * Items in the removed section become unsectioned, with both sectionId and label cleared, and
     * they move after the sectioned items.
     */
    suspend fun removeSection(serviceId: String, sectionId: String) = change { db ->
        val current = service(serviceId)
        checkNotNull(checkedSection(current, sectionId)) { "Section not found" }
        db.update("service_items", values("section_id" to "", "section" to ""), "service_id=? AND section_id=?", arrayOf(serviceId, sectionId))
        val items = current.items.map { if (it.sectionId == sectionId) it.copy(sectionId = "", section = "") else it }
        // The cleared items must be passed in. orderedItems drops any item whose non-empty
        // sectionId matches no section, so passing the old items would leave those items out of
        // the renumbering.
        db.saveSections(current.copy(items = items), current.sections.filterNot { it.id == sectionId })
    }

    /**
     * Returns the copy's ID. The copy gets fresh IDs for the service, its sections and its items,
     * and a new creation time.
     */
    suspend fun duplicateService(serviceId: String): String = change { db ->
        val source = service(serviceId)
        require(mutableState.value.services.size < MAX_SERVICES) { "The service list limit has been reached" }
        require(mutableState.value.services.sumOf { it.items.size } + source.items.size <= MAX_TOTAL_ITEMS) { "The saved hymn limit has been reached" }
        // 113 characters plus the 7 of " (copy)" makes at most 120, the limit checkName enforces
        // elsewhere.
        val copy = independentCopy(source).copy(name = "${source.name.take(113)} (copy)")
        db.writeService(copy)
        copy.id
    }

    /**
     * Serializes the published snapshot rather than querying the database; the lock keeps a change
     * from replacing the snapshot part-way through.
     */
    suspend fun exportBackup(): String = read {
        backupJson(mutableState.value).toString()
    }

    /**
     * Also used by change to measure the library's backup size, so what is exported is exactly
     * what that check measures.
     */
    private fun backupJson(snapshot: PersonalSnapshot): JSONObject = JSONObject()
        .put("format", BACKUP_FORMAT)
        .put("version", FORMAT_VERSION)
        .put("libraryId", LIBRARY_ID)
        .put("favorites", JSONArray(snapshot.favorites.sorted()))
        .put("recents", JSONArray().apply {
            snapshot.recents.forEach {
                put(JSONObject().put("hymnId", it.hymnId).put("openedAt", it.openedAt)
                    .put("page", it.page).put("notesView", it.notesView))
            }
        })
        .put("services", JSONArray().apply { snapshot.services.forEach { put(serviceJson(it)) } })

    /**
     * The whole document is parsed and validated before any table is touched. The existing
     * favorites, recents and services are then replaced inside change's transaction, so a failure
     * at any point rolls back to the old data.
     */
    suspend fun importBackup(json: String) = change { db ->
        val root = parseDocument(json, BACKUP_FORMAT)
        // The count may not exceed the number of known hymns; with duplicates rejected and each ID
        // checked, more could never be valid.
        val favorites = root.requiredArray("favorites", hymnIds.size).let { array ->
            List(array.length()) { array.requiredString(it).also(::checkHymn) }
        }
        require(favorites.distinct().size == favorites.size) { "Duplicate favorite in backup" }
        val recents = root.requiredArray("recents", MAX_RECENTS).let { array ->
            List(array.length()) { index ->
                array.requiredObject(index).run {
                    // openedAt must be a non-negative whole number, and page must lie in
                    // 0..10,000.
                    RecentHymn(requiredString("hymnId").also(::checkHymn), requiredLong("openedAt"),
                        requiredLong("page", MAX_PAGE.toLong()).toInt(), requiredBoolean("notesView"))
                }
            }
        }
        require(recents.distinctBy { it.hymnId }.size == recents.size) { "Duplicate recent hymn in backup" }
        val services = root.requiredArray("services", MAX_SERVICES).let { array ->
            List(array.length()) { parseService(array.requiredObject(it)) }
        }
        require(services.distinctBy { it.id }.size == services.size) { "Duplicate service ID in backup" }
        // Item IDs must be unique across every service in the backup, not just within one service.
        val totalItems = services.flatMap { it.items }
        require(totalItems.size <= MAX_TOTAL_ITEMS) { "Too many service items in backup" }
        require(totalItems.distinctBy { it.id }.size == totalItems.size) { "Duplicate service item ID in backup" }

        // These deletes run only after every check above has passed.
        db.delete("favorites", null, null)
        db.delete("recents", null, null)
        db.delete("services", null, null)
        favorites.forEach { db.insertOrThrow("favorites", null, values("hymn_id" to it)) }
        recents.forEach { db.writeRecent(it) }
        services.forEach { db.writeService(it) }
    }

    suspend fun exportService(serviceId: String): String = read {
        JSONObject().put("format", SERVICE_FORMAT).put("version", FORMAT_VERSION)
            .put("libraryId", LIBRARY_ID).put("service", serviceJson(service(serviceId))).toString()
    }

    /**
     * Returns the new service ID. independentCopy assigns fresh IDs, so importing the same file
     * twice gives two separate lists with no ID collisions.
     */
    suspend fun importService(json: String): String = change { db ->
        val service = parseService(parseDocument(json, SERVICE_FORMAT).requiredObject("service"))
        require(mutableState.value.services.size < MAX_SERVICES) { "The service list limit has been reached" }
        require(mutableState.value.services.sumOf { it.items.size } + service.items.size <= MAX_TOTAL_ITEMS) { "The saved hymn limit has been reached" }
        val imported = independentCopy(service)
        db.writeService(imported)
        imported.id
    }

    private fun service(id: String): ServiceList =
        mutableState.value.services.firstOrNull { it.id == id } ?: throw IllegalArgumentException("Service list not found")

    private fun checkHymn(id: String) = require(id in hymnIds) {
        "The file contains a hymn that is unavailable in this library"
    }

    /**
     * The sections, sectionId and templateId fields are optional and default to none or empty.
     * Sectioned items take their section's name as their label, and all items are put into section
     * order before the list is built.
     */
    private fun parseService(json: JSONObject): ServiceList {
        val sections = if (json.has("sections")) {
            json.requiredArray("sections", MAX_SECTIONS).parseSections()
        } else emptyList()
        val items = json.requiredArray("items", MAX_ITEMS_PER_SERVICE).let { array ->
            List(array.length()) { index ->
                array.requiredObject(index).run {
                    ServiceItem(checkId(requiredString("id")), requiredString("hymnId").also(::checkHymn),
                        checkSection(requiredString("section")), checkNotes(requiredString("notes")),
                        if (has("sectionId")) requiredString("sectionId") else "")
                }
            }
        }
        // An item with a non-empty sectionId must point at a section declared in the same service.
        require(items.all { it.sectionId.isEmpty() || sections.any { section -> section.id == it.sectionId } }) {
            "Service item refers to an unknown section"
        }
        require(items.distinctBy { it.id }.size == items.size) { "Duplicate service item ID" }
        return ServiceList(
            checkId(json.requiredString("id")),
            checkName(json.requiredString("name")),
            json.requiredLong("createdAt"),
            orderedItems(
                sections,
                items.map { item ->
                    sections.firstOrNull { it.id == item.sectionId }?.let { item.copy(section = it.name) } ?: item
                },
            ),
            sections,
            if (json.has("templateId")) checkTemplateId(json.requiredString("templateId")) else "",
        )
    }

    /**
     * Moves to the IO dispatcher first and then takes the lock; block does not suspend, so it runs
     * entirely while the lock is held.
     */
    private suspend fun <T> read(block: () -> T): T =
        withContext(Dispatchers.IO) { mutex.withLock { block() } }

    /**
     * Runs inside read, so the lock covers the transaction, the reload and the state update. If
     * block or the size check throws, endTransaction runs without success being marked, the writes
     * roll back, the published state is untouched, and the exception reaches the caller.
     */
    private suspend fun <T> change(block: (SQLiteDatabase) -> T): T = read {
        val db = helper.writableDatabase
        db.beginTransaction()
        val (result, snapshot) = try {
            val value = block(db)
            // Reading on the same connection inside the open transaction, so the reload already
            // sees this block's uncommitted writes.
            val loaded = loadSnapshot(db)
            // The whole library must still fit in a single backup file.
            require(backupJson(loaded).toString().toByteArray(Charsets.UTF_8).size <= MAX_IMPORT_BYTES) {
                "Your personal library has reached the 8 MB backup limit"
            }
            db.setTransactionSuccessful()
            value to loaded
        } finally {
            db.endTransaction()
        }
        // Published only after endTransaction has committed, and still under the lock.
        mutableState.value = snapshot
        result
    }

    internal suspend fun closeForTest() = read { helper.close() }

    companion object {
        const val LIBRARY_ID = "favorite-songs-of-the-church"
        /**
         * 8 × 1024 × 1024 = 8,388,608 bytes.
         */
        const val MAX_IMPORT_BYTES = 8 * 1024 * 1024
        private const val MAX_RECENTS = 50
        private const val MAX_SERVICES = 200
        private const val MAX_ITEMS_PER_SERVICE = 1_000
        private const val MAX_TOTAL_ITEMS = 10_000
        private const val MAX_PAGE = 10_000
        private const val MAX_SECTIONS = 60
        private const val FORMAT_VERSION = 2
        private const val BACKUP_FORMAT = "hymn-companion-backup"
        private const val SERVICE_FORMAT = "hymn-companion-service"
        const val BACKUP_MIME_TYPE = "application/json"
        const val SERVICE_MIME_TYPE = "application/json"

        private val openMutex = Mutex()
        @Volatile private var instance: PersonalLibrary? = null

        /**
         * Later calls return the cached instance, whatever context they pass.
         */
        suspend fun open(context: Context): PersonalLibrary = withContext(Dispatchers.IO) {
            openMutex.withLock { instance ?: create(context.applicationContext, "personal-library.db").also { instance = it } }
        }

        /**
         * Returns a new uncached instance; the name pattern accepts names like
         * "personal-test-a1.db" and rejects "personal-library.db".
         */
        internal suspend fun openForTest(context: Context, name: String): PersonalLibrary =
            withContext(Dispatchers.IO) {
                require(Regex("personal-test-[a-zA-Z0-9-]+\\.db").matches(name))
                create(context.applicationContext, name)
            }

        /**
         * The set of known hymn IDs is built from the repository's search results. If loading the
         * first snapshot throws, the helper is closed before the exception is rethrown.
         */
        private fun create(context: Context, name: String): PersonalLibrary {
            val ids = HymnRepository.open(context).search("").map { it.id }.toSet()
            val helper = PersonalDatabase(context, name)
            return try {
                PersonalLibrary(helper, ids, loadSnapshot(helper.writableDatabase))
            } catch (e: Throwable) {
                helper.close()
                throw e
            }
        }

        /**
         * UUID.toString gives the lowercase hyphenated form that checkId accepts.
         */
        private fun newId() = UUID.randomUUID().toString()

        /**
         * Accepts only the lowercase 8-4-4-4-12 hex form, so an uppercase UUID is rejected.
         */
        private fun checkId(value: String): String {
            require(Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}").matches(value)) {
                "Invalid service ID"
            }
            return value
        }

        /**
         * Trims the name before checking it and returns the trimmed value; the length is counted
         * in UTF-16 chars, and a name of only spaces fails.
         */
        private fun checkName(value: String): String = value.trim().also {
            require(it.isNotEmpty() && it.length <= 120 && '\u0000' !in it) {
                "Use a list name of 1–120 characters"
            }
        }

        /**
         * Unlike names, labels are not trimmed and may be empty, which is how unsectioned items
         * are stored.
         */
        private fun checkSection(value: String): String {
            require(value.length <= 120 && '\u0000' !in value) { "Section labels can contain up to 120 characters" }
            return value
        }

        private fun checkNotes(value: String): String {
            require(value.length <= 4_000 && '\u0000' !in value) { "Notes can contain up to 4,000 characters" }
            return value
        }

        private fun parseDocument(text: String, expectedFormat: String): JSONObject {
            // Both the char count and the UTF-8 byte count are checked. For example, 3,000,000
            // chars that each encode to 3 bytes pass the first test but fail the second at
            // 9,000,000 bytes.
            require(text.length <= MAX_IMPORT_BYTES && text.toByteArray(Charsets.UTF_8).size <= MAX_IMPORT_BYTES) {
                "This file is too large (maximum 8 MB)"
            }
            return try {
                // Runs before parsing so JSONTokener never descends more than 20 levels.
                checkNesting(text)
                val tokener = JSONTokener(text)
                val root = tokener.nextValue() as? JSONObject ?: throw IllegalArgumentException("This file must contain a JSON object")
                require(tokener.nextClean() == '\u0000') { "Unexpected content after the JSON document" }
                root.apply {
                    require(requiredString("format") == expectedFormat) { "This is not a compatible Hymn Companion file" }
                    // Versions 1 and 2 are both accepted, while exports always write
                    // FORMAT_VERSION 2.
                    require(requiredLong("version") in 1..2) { "This file uses an unsupported format version" }
                    require(requiredString("libraryId") == LIBRARY_ID) { "This file belongs to a different hymn library" }
                }
            } catch (e: JSONException) {
                // Turns parse errors into IllegalArgumentException, the same type every other
                // validation failure here throws.
                throw IllegalArgumentException("This file does not contain valid Hymn Companion JSON", e)
            }
        }

        // Scans brackets outside string literals and rejects documents nested deeper than 20 levels.
        private fun checkNesting(text: String) {
            var depth = 0
            var inString = false
            // Inside a string, the character after a backslash is skipped, so an escaped quote
            // does not end the string and brackets inside strings are never counted.
            var escaped = false
            text.forEach { character ->
                if (inString) {
                    when {
                        escaped -> escaped = false
                        character == '\\' -> escaped = true
                        character == '"' -> inString = false
                    }
                } else when (character) {
                    '"' -> inString = true
                    '{', '[' -> {
                        // For "[[1]]" the depth peaks at 2; a twenty-first opening bracket that is
                        // still open throws.
                        depth++
                        require(depth <= 20) { "The JSON structure is too deeply nested" }
                    }
                    '}', ']' -> depth--
                }
            }
        }

        /**
         * Always writes templateId, sections and sectionId, which parseService treats as optional
         * when reading.
         */
        private fun serviceJson(service: ServiceList) = JSONObject()
            .put("id", service.id).put("name", service.name).put("createdAt", service.createdAt)
            .put("templateId", service.templateId)
            .put("sections", service.sections.toJson())
            .put("items", JSONArray().apply {
                service.items.forEach {
                    put(JSONObject().put("id", it.id).put("hymnId", it.hymnId)
                        .put("section", it.section).put("notes", it.notes).put("sectionId", it.sectionId))
                }
            })

        /**
         * notesView is stored as 1 or 0, and loadSnapshot reads back only 1 as true.
         */
        private fun SQLiteDatabase.writeRecent(recent: RecentHymn) {
            replaceOrThrow("recents", null, values(
                "hymn_id" to recent.hymnId,
                "opened_at" to recent.openedAt,
                "page" to recent.page,
                "notes_view" to if (recent.notesView) 1 else 0,
            ))
        }

        /**
         * Keeps the 50 rows with the latest opened_at, with ties broken by hymn_id. That is the
         * same order loadSnapshot uses, so the entries kept are the first 50 shown.
         */
        private fun SQLiteDatabase.trimRecents() {
            execSQL("DELETE FROM recents WHERE hymn_id NOT IN " +
                    "(SELECT hymn_id FROM recents ORDER BY opened_at DESC, hymn_id LIMIT $MAX_RECENTS)")
        }

        /**
         * Sections are stored as JSON text in the services row, while items get their own rows
         * with positions 0..n-1 in list order.
         */
        private fun SQLiteDatabase.writeService(service: ServiceList) {
            insertOrThrow("services", null, values(
                "id" to service.id, "name" to service.name, "created_at" to service.createdAt,
                "sections_json" to service.sections.toJson().toString(),
                "template_id" to service.templateId,
            ))
            service.items.forEachIndexed { index, item -> writeItem(service.id, item, index) }
        }

        private fun SQLiteDatabase.writeItem(serviceId: String, item: ServiceItem, position: Int) {
            insertOrThrow("service_items", null, values(
                "id" to item.id, "service_id" to serviceId, "hymn_id" to item.hymnId,
                "section" to item.section, "notes" to item.notes, "position" to position,
                "section_id" to item.sectionId,
            ))
        }

        /**
         * Only the shape is checked (empty, or 1–80 lowercase letters, digits and hyphens); the ID
         * is not looked up in ServiceTemplates.
         */
        private fun checkTemplateId(value: String): String {
            require(value.isEmpty() || Regex("[a-z0-9-]{1,80}").matches(value)) { "Invalid template ID" }
            return value
        }

        /**
         * Up to 60 IDs, each of the form letters, a dot, then 1–80 lowercase letters, digits or
         * hyphens, as in "abc.x-1".
         */
        private fun checkCategories(ids: Set<String>): Set<String> {
            require(ids.size <= 60 && ids.all { Regex("[a-z]+\\.[a-z0-9-]{1,80}").matches(it) }) {
                "Invalid suggested categories"
            }
            return ids
        }

        /**
         * An empty ID means no section and returns null; a non-empty ID that matches no section
         * throws.
         */
        private fun checkedSection(service: ServiceList, id: String): ServiceSection? {
            if (id.isEmpty()) return null
            return service.sections.firstOrNull { it.id == id } ?: throw IllegalArgumentException("Section not found")
        }

        /**
         * Sections [A, B] with items [u(""), b1(B), a1(A)] give [a1, b1, u]. Order within each
         * group is kept, and an item whose non-empty sectionId matches no section is left out.
         */
        private fun orderedItems(sections: List<ServiceSection>, items: List<ServiceItem>): List<ServiceItem> =
            if (sections.isEmpty()) items else {
                sections.flatMap { section -> items.filter { it.sectionId == section.id } } +
                    items.filter { it.sectionId.isEmpty() }
            }

        private fun independentCopy(source: ServiceList): ServiceList {
            // Maps each old section ID to a new one, so items can be pointed at the copied
            // sections.
            val mapping = source.sections.associate { it.id to newId() }
            return source.copy(
                id = newId(), createdAt = System.currentTimeMillis(),
                sections = source.sections.map { it.copy(id = mapping.getValue(it.id)) },
                items = source.items.map { it.copy(id = newId(), sectionId = mapping[it.sectionId].orEmpty()) },
            )
        }

        /**
         * Category IDs are sorted so the JSON for the same set is always written the same way.
         */
        private fun List<ServiceSection>.toJson() = JSONArray().apply {
            forEach { section ->
                put(JSONObject().put("id", section.id).put("name", section.name)
                    .put("categoryIds", JSONArray(section.categoryIds.sorted())))
            }
        }

        /**
         * Parses both imported sections and the sections_json stored in the database, so stored
         * sections are checked again on every snapshot load.
         */
        private fun JSONArray.parseSections(): List<ServiceSection> {
            require(length() <= MAX_SECTIONS) { "Too many service sections" }
            return List(length()) { index ->
                requiredObject(index).run {
                    val categoryArray = requiredArray("categoryIds", MAX_SECTIONS)
                    val id = checkId(requiredString("id"))
                    val name = checkName(requiredString("name"))
                    // Converting to a set silently drops repeated category IDs.
                    val categories = Array(categoryArray.length()) { categoryArray.requiredString(it) }.toSet()
                    ServiceSection(id, name, checkCategories(categories))
                }
            }.also { require(it.distinctBy(ServiceSection::id).size == it.size) { "Duplicate section ID" } }
        }

        /**
         * service.items must already reflect any item edits made in this change, because they are
         * what gets renumbered (see removeSection).
         */
        private fun SQLiteDatabase.saveSections(service: ServiceList, sections: List<ServiceSection>) {
            update("services", values("sections_json" to sections.toJson().toString()), "id=?", arrayOf(service.id))
            reorder(service.id, orderedItems(sections, service.items))
        }

        /**
         * Only the listed items get new positions; any other item of the service keeps its old
         * position.
         */
        private fun SQLiteDatabase.reorder(serviceId: String, items: List<ServiceItem>) {
            items.forEachIndexed { index, item ->
                update("service_items", values("position" to index), "service_id=? AND id=?", arrayOf(serviceId, item.id))
            }
        }

        /**
         * Only String, Int and Long values are supported; a Boolean, a null or any other type hits
         * the error branch, which is why writeRecent converts notesView to an Int first.
         */
        private fun values(vararg pairs: Pair<String, Any?>) = ContentValues().apply {
            pairs.forEach { (key, value) ->
                when (value) {
                    is String -> put(key, value)
                    is Int -> put(key, value)
                    is Long -> put(key, value)
                    else -> error("Unsupported database value")
                }
            }
        }

        /**
         * Favorites come back sorted by ID and recents newest first. Each service's items are in
         * position order with ID as the tie-breaker, and services are newest first. A service with
         * no item rows gets an empty list.
         */
        private fun loadSnapshot(db: SQLiteDatabase): PersonalSnapshot {
            val favorites = db.rawQuery("SELECT hymn_id FROM favorites ORDER BY hymn_id", null).use { cursor ->
                LinkedHashSet<String>().also { while (cursor.moveToNext()) it.add(cursor.getString(0)) }
            }
            val recents = db.rawQuery(
                "SELECT hymn_id, opened_at, page, notes_view FROM recents ORDER BY opened_at DESC, hymn_id",
                null,
            ).use { cursor ->
                buildList {
                    while (cursor.moveToNext()) {
                        add(RecentHymn(cursor.getString(0), cursor.getLong(1), cursor.getInt(2), cursor.getInt(3) == 1))
                    }
                }
            }
            val items = mutableMapOf<String, MutableList<ServiceItem>>()
            db.rawQuery("SELECT service_id, id, hymn_id, section, notes, section_id FROM service_items " +
                    "ORDER BY service_id, position, id", null).use { cursor ->
                while (cursor.moveToNext()) {
                    items.getOrPut(cursor.getString(0)) { mutableListOf() }.add(
                        ServiceItem(cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getString(5))
                    )
                }
            }
            val services = db.rawQuery(
                "SELECT id, name, created_at, sections_json, template_id FROM services ORDER BY created_at DESC, id",
                null,
            ).use { cursor ->
                buildList {
                    while (cursor.moveToNext()) {
                        val id = cursor.getString(0)
                        val sections = JSONArray(cursor.getString(3)).parseSections()
                        add(ServiceList(id, cursor.getString(1), cursor.getLong(2), items[id].orEmpty(), sections, cursor.getString(4)))
                    }
                }
            }
            return PersonalSnapshot(favorites, recents, services)
        }
    }
}

/**
 * Each of these helpers accepts only the exact JSON type; a missing key, a JSON null or a value of
 * another type throws IllegalArgumentException.
 */
private fun JSONObject.requiredString(key: String): String =
    opt(key) as? String ?: throw IllegalArgumentException("Missing or invalid $key")

private fun JSONArray.requiredString(index: Int): String =
    opt(index) as? String ?: throw IllegalArgumentException("Invalid text in file")

private fun JSONObject.requiredObject(key: String): JSONObject =
    opt(key) as? JSONObject ?: throw IllegalArgumentException("Missing or invalid $key")

private fun JSONArray.requiredObject(index: Int): JSONObject =
    opt(index) as? JSONObject ?: throw IllegalArgumentException("Invalid item in file")

internal fun JSONObject.requiredArray(key: String, maximum: Int): JSONArray {
    val value = opt(key) as? JSONArray ?: throw IllegalArgumentException("Missing or invalid $key")
    // The length cap is checked before any element is read.
    if (value.length() > maximum) throw IllegalArgumentException("Too many $key in file")
    return value
}

internal fun JSONObject.requiredLong(key: String, maximum: Long = Long.MAX_VALUE): Long {
    // Accepts numbers that org.json parsed as Int or Long; a number parsed as any other type is
    // rejected.
    val value = (opt(key) as? Int)?.toLong()
        ?: (opt(key) as? Long)
        ?: throw IllegalArgumentException("Missing or invalid $key")
    // Negative values are always rejected, and values above maximum are rejected too.
    if (value !in 0..maximum) throw IllegalArgumentException("Invalid $key")
    return value
}

internal fun JSONObject.requiredBoolean(key: String): Boolean =
    opt(key) as? Boolean ?: throw IllegalArgumentException("Missing or invalid $key")
