/*
 * Adapts an (index, section plan) key function into a per-index key lookup.
 */
package ng.foamdeal.hymncompanion

internal class SectionPlanItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<SectionPagePlan>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
