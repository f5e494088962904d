package ng.foamdeal.hymncompanion

import androidx.compose.runtime.MutableState

suspend fun renameServiceAndCloseDialog(service: ServiceList?, personal: PersonalLibrary?, name: String, renameList: MutableState<Boolean>, savingName: MutableState<Boolean>) {
    try {
        // With no service or no library nothing is renamed, yet the dialog still closes.
        service?.let { personal?.renameService(it.id, name) }
        renameList.value = false
    } finally {
        // Clear the saving flag even when the rename fails.
        savingName.value = false
    }
}
