package ng.foamdeal.hymncompanion

internal class SectionPlanItemContentType(
    private val items: List<SectionPagePlan>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The lookup still throws for an index outside items.
        items[index]
        // All section pages share the default content type.
        return null
    }
}
