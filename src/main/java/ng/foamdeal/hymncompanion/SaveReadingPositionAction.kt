/*
 * Saves the page and notes flag under the hymn's id, and does nothing when personal is null.
 */
package ng.foamdeal.hymncompanion

suspend fun saveReadingPositionAction(personal: PersonalLibrary?, current: Hymn, page: Int, notes: Boolean) { personal?.saveReadingPosition(current.summary.id, page, notes) }
