/*
 * Toggles the hymn's favorite state by its id, and does nothing when personal is null.
 */
package ng.foamdeal.hymncompanion

suspend fun toggleFavoriteAction(personal: PersonalLibrary?, current: Hymn) { personal?.toggleFavorite(current.summary.id) }
