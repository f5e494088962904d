/*
 * Describes a named, grouped service order built from ordered section presets.
 */
package ng.foamdeal.hymncompanion

data class ServiceTemplate(
    val id: String,
    val name: String,
    val group: String,
    val description: String,
    val sections: List<SectionPreset>,
)
