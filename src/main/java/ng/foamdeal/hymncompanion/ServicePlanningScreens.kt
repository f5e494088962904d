package ng.foamdeal.hymncompanion

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private val sheetLabels = ServicePlanningScreensSingletons

/**
 * The service sheets HymnApp always composes: the new-service sheet, the section picker for a
 * hymn waiting to be added, and the list picker that chooses its service.
 */
@Composable
fun ServiceDialogs(nav: HymnNav, ready: ReadyLibrary) {
    val snapshot by ready.personal.state.collectAsState()
    val pickedService = snapshot.services.firstOrNull { it.id == nav.sectionPicker.value }
    when {
        nav.createList.value -> NewServiceSheet(nav, ready)
        pickedService != null -> SectionPickerSheet(nav, ready, pickedService)
        nav.addHymn.value != null -> ListPickerSheet(nav, ready, snapshot.services)
    }
}

@Composable
private fun NewServiceSheet(nav: HymnNav, ready: ReadyLibrary) {
    val focus = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    var query by remember { mutableStateOf("") }
    // "" is the blank service, as createService takes it.
    val selected = remember { mutableStateOf("") }
    val name = remember { mutableStateOf("") }
    val text = query.trim()
    val groups = remember(text) {
        ServiceTemplates.all.filter { template ->
            text.isEmpty() || listOf(template.name, template.group, template.description).any { it.contains(text, ignoreCase = true) } ||
                template.sections.any { it.name.contains(text, ignoreCase = true) }
        }.groupBy { it.group }
    }
    HymnBottomSheet(onDismiss = { nav.createList.value = false }) {
        Row(Modifier.fillMaxWidth().padding(start = 20.dp, end = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("New service", Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
            IconButton({ nav.createList.value = false }, Modifier.semantics { contentDescription = "Close" }, content = sheetLabels.closeNewServiceIcon)
        }
        OutlinedTextField(
            query, { query = it }, Modifier.fillMaxWidth().padding(horizontal = 20.dp),
            placeholder = sheetLabels.findTemplatePlaceholder,
            leadingIcon = sheetLabels.templateSearchIcon,
            trailingIcon = if (query.isNotEmpty()) {
                { IconButton({ query = "" }, Modifier.semantics { contentDescription = "Clear search" }, content = sheetLabels.clearTemplateSearchIcon) }
            } else null,
            singleLine = true,
            shape = RoundedCornerShape(20.dp),
        )
        LazyColumn(
            Modifier.weight(1f, fill = false),
            contentPadding = PaddingValues(horizontal = 20.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            item(key = "blank") {
                OutlinedButton(
                    { newServiceSheetChooseTemplate(focus, keyboard, selected, name, "", "") },
                    Modifier.fillMaxWidth(),
                    content = sheetLabels.blankServiceLabel,
                )
            }
            item(key = "blank-note", content = sheetLabels.blankServiceNote)
            if (groups.isEmpty()) item(key = "none") {
                Column {
                    Text("No template matches “$text”", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    TextButton({ query = "" }, content = sheetLabels.clearFiltersLabel)
                }
            }
            groups.forEach { (group, templates) ->
                item(key = "group:$group") {
                    Text(group, Modifier.padding(top = 8.dp), color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleSmall)
                }
                items(templates, key = { it.id }) { option ->
                    TemplateRow(option, selected.value == option.id, NewServiceSheetTemplateChoice(option, focus, keyboard, selected, name))
                }
            }
        }
        Column(Modifier.padding(horizontal = 20.dp, vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                ServiceTemplates.byId[selected.value]?.let { "Template: ${it.name}" } ?: "Blank service",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium,
            )
            OutlinedTextField(name.value, { name.value = it }, Modifier.fillMaxWidth(), label = sheetLabels.serviceNameLabel, singleLine = true)
            Button(
                {
                    focus.clearFocus()
                    keyboard?.hide()
                    nav.savingName.value = true
                    val serviceName = name.value
                    val templateId = selected.value
                    nav.launchReporting {
                        createServiceAndOpen(
                            ready.personal, serviceName, templateId, nav.snackbar, nav.createList, nav.addHymn,
                            nav.sectionPicker, nav.selectedService, nav.scope, nav.selectedHymn, nav.readerService,
                            nav.readerItem, nav.addingToService, nav.addingToSection, nav.replacingItem,
                            nav.serviceSuggestions, nav.contentReturnRoute, nav.contentReturnHymn,
                            nav.contentReturnService, nav.contentReturnItem, nav.focusRequest, nav.route, nav.drawer,
                            nav.savingName,
                        )
                    }
                },
                Modifier.fillMaxWidth(),
                enabled = name.value.isNotBlank() && !nav.savingName.value,
            ) { Text("Create service") }
        }
    }
}

@Composable
private fun TemplateRow(option: ServiceTemplate, selected: Boolean, onChoose: () -> Unit) {
    Surface(
        onClick = onChoose,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = if (selected) MaterialTheme.colorScheme.secondaryContainer else MaterialTheme.colorScheme.surfaceContainer,
    ) {
        Row(Modifier.padding(14.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text(option.name, style = MaterialTheme.typography.titleSmall)
                Text(option.description, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                Text(option.sections.joinToString(" · ") { it.name }, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelSmall)
            }
            if (selected) HymnIcon(AppIcon.Check, tint = MaterialTheme.colorScheme.primary)
        }
    }
}

/**
 * Chooses a template (id "" is the blank service). The name follows the template while it is
 * empty or still a template's name, so a name the user typed is kept.
 */
fun newServiceSheetChooseTemplate(
    focus: FocusManager,
    keyboard: SoftwareKeyboardController?,
    selectedState: MutableState<String>,
    nameState: MutableState<String>,
    id: String,
    name: String,
) {
    focus.clearFocus()
    keyboard?.hide()
    selectedState.value = id
    if (nameState.value.isBlank() || ServiceTemplates.all.any { it.name == nameState.value }) nameState.value = name
}

/** Chooses the service for the hymn in addHymn, or starts a new one. */
@Composable
private fun ListPickerSheet(nav: HymnNav, ready: ReadyLibrary, services: List<ServiceList>) {
    val lists = remember(services) { services.sortedWith(ServiceListNewestFirst()) }
    val hymn = ready.hymns.firstOrNull { it.id == nav.addHymn.value }
    HymnBottomSheet(onDismiss = { nav.addHymn.value = null }) {
        Column(Modifier.padding(horizontal = 20.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text("Add to a service", style = MaterialTheme.typography.titleLarge)
            hymn?.let { Text("${it.number}. ${it.title}", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium) }
        }
        LazyColumn(Modifier.weight(1f, fill = false), contentPadding = PaddingValues(vertical = 8.dp)) {
            items(lists.size, ListPickerKey({ (it as ServiceList).id }, lists), ListPickerContentType(ListPickerNullContentType, lists)) {
                ListPickerRow(lists, it, nav.sectionPicker, nav.addHymn, nav.scope, ready.personal, nav.snackbar)
            }
        }
        FilledTonalButton(
            { nav.createList.value = true },
            Modifier.padding(start = 20.dp, end = 20.dp, bottom = 16.dp),
            content = ServiceScreensSingletons.newServiceLabel,
        )
    }
}

/**
 * A list with sections asks for the section first; any other list takes the waiting hymn at once.
 */
internal fun pickListForHymn(
    list: ServiceList,
    sectionPicker: MutableState<String?>,
    addHymn: MutableState<String?>,
    personal: PersonalLibrary,
    snackbar: SnackbarHostState,
    scope: CoroutineScope,
) {
    if (list.sections.isNotEmpty()) {
        sectionPicker.value = list.id
        return
    }
    val hymnId = addHymn.value ?: return
    // Cleared first: the notice below waits until the snackbar is dismissed.
    addHymn.value = null
    scope.launch {
        try {
            addHymnToListAndNotify(personal, list, hymnId, null, snackbar)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            snackbar.showSnackbar(e.message ?: "This hymn could not be added.")
        }
    }
}

/** Chooses the section of [service] for the hymn in addHymn. */
@Composable
private fun SectionPickerSheet(nav: HymnNav, ready: ReadyLibrary, service: ServiceList) {
    fun pick(section: ServiceSection?) {
        val hymnId = nav.addHymn.value
        nav.addHymn.value = null
        nav.sectionPicker.value = null
        if (hymnId != null) nav.launchReporting { addHymnToListAndNotify(ready.personal, service, hymnId, section, nav.snackbar) }
    }
    HymnBottomSheet(onDismiss = { nav.sectionPicker.value = null; nav.addHymn.value = null }) {
        Column(Modifier.padding(horizontal = 20.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(service.name, style = MaterialTheme.typography.titleLarge)
            Text("Choose a section", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        }
        LazyColumn(Modifier.weight(1f, fill = false), contentPadding = PaddingValues(vertical = 8.dp)) {
            items(service.sections.size) { ServiceSectionItem(service.sections, it, service) { section -> pick(section) } }
            item { ListItem(headlineContent = sheetLabels.withoutSectionLabel, modifier = Modifier.clickable { pick(null) }) }
        }
    }
}

@Composable
internal fun ServiceSectionHeadline(section: ServiceSection) = Text(section.name)

@Composable
internal fun ServiceSectionCount(hymnCount: Int) =
    Text("$hymnCount ${if (hymnCount == 1) "hymn" else "hymns"}", color = MaterialTheme.colorScheme.onSurfaceVariant)

@Composable
internal fun ServiceSectionTrailing() = sheetLabels.sectionPickerChevron()

/**
 * Adds a section (sectionEditor "new") or edits one (sectionEditor = its id): the name and the
 * categories its suggestions come from.
 */
@Composable
internal fun ServiceSectionEditor(nav: HymnNav, ready: ReadyLibrary, service: ServiceList, sectionEditor: MutableState<String?>) {
    val editingId = sectionEditor.value
    val existing = service.sections.firstOrNull { it.id == editingId }
    var name by remember(editingId) { mutableStateOf(existing?.name.orEmpty()) }
    var chosen by remember(editingId) { mutableStateOf(existing?.categoryIds.orEmpty()) }
    var query by remember { mutableStateOf("") }
    val catalogue = ready.repository.categories
    val text = query.trim()
    val shown = catalogue.categories.filter { text.isEmpty() || it.name.contains(text, ignoreCase = true) || it.description.contains(text, ignoreCase = true) }
    HymnBottomSheet(onDismiss = { sectionEditor.value = null }) {
        Row(Modifier.fillMaxWidth().padding(start = 20.dp, end = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(if (existing == null) "New section" else "Edit section", Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
            IconButton({ sectionEditor.value = null }, Modifier.semantics { contentDescription = "Close" }, content = sheetLabels.closeSectionEditorIcon)
        }
        Column(Modifier.padding(horizontal = 20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = sheetLabels.sectionNameLabel, singleLine = true)
            OutlinedTextField(
                query, { query = it }, Modifier.fillMaxWidth(),
                placeholder = { Text("Find a category") },
                leadingIcon = sheetLabels.categorySearchIcon,
                trailingIcon = if (query.isNotEmpty()) {
                    { IconButton({ query = "" }, Modifier.semantics { contentDescription = "Clear search" }, content = sheetLabels.clearCategorySearchIcon) }
                } else null,
                singleLine = true,
                shape = RoundedCornerShape(20.dp),
            )
        }
        LazyColumn(Modifier.weight(1f, fill = false), contentPadding = PaddingValues(horizontal = 20.dp)) {
            item(key = "note", content = sheetLabels.categoriesNote)
            if (shown.isEmpty()) item(key = "none") { TextButton({ query = "" }, content = sheetLabels.clearSearchLabel) }
            catalogue.groups.forEach { group ->
                val inGroup = shown.filter { it.group == group.id }
                if (inGroup.isNotEmpty()) {
                    item(key = "group:${group.id}") {
                        Text(group.name, Modifier.padding(top = 8.dp), color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleSmall)
                    }
                    items(inGroup, key = { it.id }) { category ->
                        val checked = category.id in chosen
                        Row(
                            Modifier.fillMaxWidth()
                                .toggleable(checked) { chosen = if (it) chosen + category.id else chosen - category.id }
                                .padding(vertical = 4.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Checkbox(checked, null)
                            Spacer(Modifier.size(8.dp))
                            Column(Modifier.weight(1f)) {
                                Text(category.name)
                                if (category.description.isNotBlank()) {
                                    Text(category.description, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                                }
                            }
                        }
                    }
                }
            }
        }
        Button(
            { nav.launchReporting { saveSection(editingId, ready.personal, service, name, chosen, sectionEditor) } },
            Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp),
            enabled = name.isNotBlank(),
            content = sheetLabels.saveSectionLabel,
        )
    }
}
