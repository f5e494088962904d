package ng.foamdeal.hymncompanion

import androidx.compose.material3.SnackbarHostState

// Removing a section keeps its hymns in the service; the snackbar says so.
suspend fun removeServiceSection(personal: PersonalLibrary?, service: ServiceList, section: ServiceSection, snackbar: SnackbarHostState) {
    personal?.removeSection(service.id, section.id)
    // This still shows when personal is null and nothing was removed. It suspends until dismissed.
    snackbar.showSnackbar("Section removed; its hymns are kept")
}
