/*
 * Immutable record of a key, name, purpose and category id set.
 */
package ng.foamdeal.hymncompanion

data class SectionPreset(val key: String, val name: String, val purpose: String, val categoryIds: Set<String>)
