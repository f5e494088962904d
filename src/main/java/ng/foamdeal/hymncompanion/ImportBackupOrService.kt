/*
 * Runs the import that matches backup and returns the new service id for a service import, or null
 * for a backup.
 */
package ng.foamdeal.hymncompanion

import androidx.compose.runtime.MutableState

internal suspend fun importBackupOrService(backup: Boolean, personal: PersonalLibrary, json: String, pendingImport: MutableState<String?>, importing: MutableState<Boolean>): String? = try {
    val id = if (backup) { personal.importBackup(json); null } else personal.importService(json)
    // Clears the pending import only if it still holds this same json, and the finally block
    // resets importing even if the import throws.
    if (pendingImport.value == json) pendingImport.value = null
    id
} finally { importing.value = false }
