/*
 * One bar entry with a click callback, unselected and enabled by default.
 */
package ng.foamdeal.hymncompanion

data class BarAction(
    val id: String,
    val label: String,
    val icon: AppIcon,
    val onClick: () -> Unit,
    val selected: Boolean = false,
    val enabled: Boolean = true
)
