/*
 * Builds a hymn category catalogue from a JSON manifest in the app assets and checks it against
 * the set of known hymn ids. load reads the manifest text and passes it to parse. parse builds
 * groups, then categories that must point at those groups, then per-hymn assignments, and fails on
 * any mismatch. The finished catalogue answers per-hymn lookups and filter matches through its id
 * index. For example, selecting categories x and y from one group and z from another matches a
 * hymn that has z and either x or y; any unknown selected id makes matches false.
 */
package ng.foamdeal.hymncompanion

import android.content.Context
import org.json.JSONObject

class CategoryCatalogue(
    val groups: List<CategoryGroup>,
    val categories: List<HymnCategory>,
    private val assignments: Map<String, Set<String>>
) {
    /**
     * Index from category id to category; when built through parse there are no duplicate ids, so
     * no entry is lost.
     */
    val byId = categories.associateBy { it.id }
    /**
     * A hymn with no assignment gets an empty set instead of null.
     */
    fun forHymn(id: String): Set<String> = assignments[id].orEmpty()

    /** AND across groups, OR inside each group. */
    fun matches(hymn: HymnSummary, selected: Set<String>): Boolean =
        selected.isEmpty() || (selected.all(byId::containsKey) && selected.groupBy { byId.getValue(it).group }
            .values
            .all { group -> group.any { it in hymn.categoryIds } })

    companion object {
        // The reader is closed by use once the whole file has been read.
        fun load(context: Context, validIds: Set<String>): CategoryCatalogue = parse(
            context.assets.open("category-manifest.json").bufferedReader().use { it.readText() },
            validIds
        )
        // Failed rules throw IllegalStateException from check; missing or mistyped keys throw
        // org.json's JSONException.
        internal fun parse(text: String, validIds: Set<String>): CategoryCatalogue {
            val root = JSONObject(text)
            // Only schema version 1 is accepted; any other value stops loading.
            check(root.getInt("schema_version") == 1) { "Unsupported categories" }
            val groupArray = root.getJSONArray("groups")
            val groups = List(groupArray.length()) { i ->
                val group = groupArray.getJSONObject(i)
                CategoryGroup(group.getString("id"), group.getString("name"), group.getString("description"))
            }
            // Group ids must be unique.
            check(groups.map { it.id }.toSet().size == groups.size)
            val categoryArray = root.getJSONArray("categories")
            val categories = List(categoryArray.length()) { i ->
                val category = categoryArray.getJSONObject(i)
                HymnCategory(
                    category.getString("id"),
                    category.getString("group"),
                    category.getString("name"),
                    category.getString("description")
                )
            }
            val ids = categories.map { it.id }.toSet()
            // Category ids must be unique, and each category's group must be one of the parsed
            // group ids.
            check(ids.size == categories.size && categories.all { category -> groups.any { it.id == category.group } })
            val assignmentArray = root.getJSONArray("assignments")
            // LinkedHashMap keeps hymns in manifest order.
            val assignments = LinkedHashMap<String, Set<String>>()
            for (i in 0 until assignmentArray.length()) {
                val jsonObject = assignmentArray.getJSONObject(i)
                val id = jsonObject.getString("hymn_id")
                val values = jsonObject.getJSONArray("category_ids").strings()
                // Each hymn id must be known, appear only once and have at least one category.
                check(id in validIds && id !in assignments && values.isNotEmpty())
                // Duplicate or unknown category ids are rejected
                check(values.size == values.toSet().size && values.all(ids::contains))
                assignments[id] = values.toSet()
            }
            // Every known hymn must be assigned: with validIds {a, b} and only a listed, loading
            // fails here.
            check(assignments.keys == validIds) { "Categories do not match the hymn library" }
            return CategoryCatalogue(groups, categories, assignments)
        }
    }
}
