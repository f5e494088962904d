package ng.foamdeal.hymncompanion

/** A named service order made of items and sections, optionally based on a template. */
data class ServiceList(
    val id: String,
    val name: String,
    val createdAt: Long,
    val items: List<ServiceItem> = emptyList(),
    val sections: List<ServiceSection> = emptyList(),
    val templateId: String = "",
)
