/*
 * Plain value record of a category group's id, name and description.
 */
package ng.foamdeal.hymncompanion

data class CategoryGroup(
    val id: String,
    val name: String,
    val description: String
)
