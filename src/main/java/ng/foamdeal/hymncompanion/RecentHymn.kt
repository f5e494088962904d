/*
 * Records a hymn opening; page defaults to 0 and notesView to false.
 */
package ng.foamdeal.hymncompanion

data class RecentHymn(val hymnId: String, val openedAt: Long, val page: Int = 0, val notesView: Boolean = false)
