/*
 * Adds a section when editingId is "new", otherwise edits that section, then closes the editor.
 */
package ng.foamdeal.hymncompanion

import androidx.compose.runtime.MutableState

suspend fun saveSection(editingId: String?, personal: PersonalLibrary?, service: ServiceList, name: String, cats: Set<String>, sectionEditor: MutableState<String?>) {
    if (editingId == "new") personal?.addSection(service.id, name, cats)
    else editingId?.let { personal?.editSection(service.id, it, name, cats) }
    // Also runs when editingId is null.
    sectionEditor.value = null
}
