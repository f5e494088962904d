/*
 * Holds fixed composable content slots, icons and short text labels, for the service planning
 * screens to pass into buttons, fields, menus and list items. Each property is a lambda stored in
 * an object, so every use reads the same lambda instance. The receiver type decides where a slot
 * fits: RowScope lambdas fill row-shaped content such as button bodies, LazyItemScope lambdas fill
 * lazy list items, and receiverless lambdas fill plain slots.
 */
package ng.foamdeal.hymncompanion

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Shared composable content slots used by the service planning screens.
object ServicePlanningScreensSingletons {
    internal val backIcon: @Composable () -> Unit = {
    HymnIcon(AppIcon.Back)
}

    /**
     * The same Close icon also backs clearTemplateSearchIcon, closeSectionEditorIcon and
     * clearCategorySearchIcon, so each of the four can be changed without touching the others.
     */
    internal val closeNewServiceIcon: @Composable () -> Unit = {
    HymnIcon(AppIcon.Close)
}

    internal val clearTemplateSearchIcon: @Composable () -> Unit = {
    HymnIcon(AppIcon.Close)
}

    internal val findTemplatePlaceholder: @Composable () -> Unit = {
    Text(text = "Find an occasion or gathering")
}

    internal val templateSearchIcon: @Composable () -> Unit = {
    HymnIcon(AppIcon.Search)
}

    /**
     * Within the row the order is fixed: an 18.dp icon, then an 8.dp gap, then the text.
     */
    internal val blankServiceLabel: @Composable RowScope.() -> Unit = {
    HymnIcon(AppIcon.Add, modifier = Modifier.size(18.dp))
    Spacer(modifier = Modifier.width(8.dp))
    Text(text = "Start a blank service")
}

    internal val clearFiltersLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Clear filters")
}

    internal val serviceNameLabel: @Composable () -> Unit = {
    Text(text = "Service name")
}

    /**
     * The LazyItemScope receiver means this slot can only be passed as item content of a lazy
     * list.
     */
    internal val blankServiceNote: @Composable LazyItemScope.() -> Unit = {
    Text(text = "You can browse the whole hymnbook, add sections and arrange everything in your own order.")
}

    /**
     * Colour and style are read from MaterialTheme during composition, so the note follows the
     * active theme's primary colour and bodySmall style. Its padding is top-only, 10.dp.
     */
    internal val suggestionsNote: @Composable LazyItemScope.() -> Unit = {
    Text(text = "Suggestions guide your choices. Browse all hymns is always available.", modifier = Modifier.padding(top = 10.dp), color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall)
}

    internal val addSectionLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Add section")
}

    /**
     * browseAllHymnsText shows the same words without a receiver, and the two are not
     * interchangeable because their lambda types differ.
     */
    internal val browseAllHymnsLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Browse all hymns")
}

    internal val makeCopyLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Make a copy")
}

    internal val sectionActionsIcon: @Composable () -> Unit = {
    HymnIcon(AppIcon.More)
}

    internal val editSectionLabel: @Composable () -> Unit = {
    Text(text = "Edit section & suggestions")
}

    internal val moveSectionUpLabel: @Composable () -> Unit = {
    Text(text = "Move section up")
}

    internal val moveSectionDownLabel: @Composable () -> Unit = {
    Text(text = "Move section down")
}

    internal val removeSectionLabel: @Composable () -> Unit = {
    Text(text = "Remove section, keep hymns")
}

    /**
     * Uses the same icon, spacer and text layout as blankServiceLabel.
     */
    internal val addAnotherSectionLabel: @Composable RowScope.() -> Unit = {
    HymnIcon(AppIcon.Add, modifier = Modifier.size(18.dp))
    Spacer(modifier = Modifier.width(8.dp))
    Text(text = "Add another section")
}

    internal val sectionPickerChevron: @Composable () -> Unit = {
    HymnIcon(AppIcon.ChevronRight)
}

    internal val withoutSectionLabel: @Composable () -> Unit = {
    Text(text = "Without a section")
}

    internal val browseAllHymnsText: @Composable () -> Unit = {
    Text(text = "Browse all hymns")
}

    internal val closeSectionEditorIcon: @Composable () -> Unit = {
    HymnIcon(AppIcon.Close)
}

    internal val sectionNameLabel: @Composable () -> Unit = {
    Text(text = "Section name")
}

    internal val clearCategorySearchIcon: @Composable () -> Unit = {
    HymnIcon(AppIcon.Close)
}

    internal val categorySearchIcon: @Composable () -> Unit = {
    HymnIcon(AppIcon.Search)
}

    internal val clearSearchLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Clear search")
}

    /**
     * Uses 8.dp of padding both above and below, unlike the top-only padding on suggestionsNote,
     * and keeps the theme's bodySmall style but not its colour.
     */
    internal val categoriesNote: @Composable LazyItemScope.() -> Unit = {
    Text(text = "Suggest hymns from these categories. Leave empty to browse all hymns.", modifier = Modifier.padding(vertical = 8.dp), style = MaterialTheme.typography.bodySmall)
}

    internal val saveSectionLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Save section")
}
}
