/*
 * Imports a personal backup or a shared service list, then, for a service import, opens the
 * imported service before showing a snackbar. The import runs under NonCancellable, so the library
 * write and the reset of the importing flag finish together. Cancellation is checked only after
 * that, so it can stop the navigation and the snackbar but not the import.
 */
package ng.foamdeal.hymncompanion

import androidx.compose.material3.DrawerState
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

suspend fun importAndOpen(
    snackbar: SnackbarHostState,
    backup: Boolean,
    personal: PersonalLibrary,
    json: String,
    pendingImport: MutableState<String?>,
    importing: MutableState<Boolean>,
    selectedService: MutableState<String?>,
    scope: CoroutineScope,
    selectedHymn: MutableState<String?>,
    readerService: MutableState<String?>,
    readerItem: MutableState<String?>,
    addingToService: MutableState<String?>,
    addingToSection: MutableState<String?>,
    replacingItem: MutableState<String?>,
    serviceSuggestions: MutableState<Boolean>,
    contentReturnRoute: MutableState<String>,
    contentReturnHymn: MutableState<String?>,
    contentReturnService: MutableState<String?>,
    contentReturnItem: MutableState<String?>,
    focusRequest: MutableIntState,
    route: MutableState<String>,
    drawer: DrawerState
) {
    // Let the import finish even if the calling coroutine is cancelled.
    val id = withContext(NonCancellable) { importBackupOrService(backup, personal, json, pendingImport, importing) }
    // Rethrows cancellation here, so a cancelled caller neither navigates nor shows the snackbar
    // even though the import has already finished.
    currentCoroutineContext().ensureActive()
    // importBackupOrService returns null for backups, so only a service import opens a service.
    if (id != null) openService(selectedService, scope, selectedHymn, readerService, readerItem, addingToService, addingToSection, replacingItem, serviceSuggestions, contentReturnRoute, contentReturnHymn, contentReturnService, contentReturnItem, focusRequest, route, drawer, id)
    // showSnackbar suspends until the snackbar is dismissed, so this function does not return
    // before then.
    snackbar.showSnackbar(if (backup) "Personal backup restored" else "Service list imported")
}
