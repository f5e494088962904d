/*
 * Holds fixed composable slot contents as vals in an object, so each lambda is built once and
 * every caller gets the same instance rather than a new lambda on each recomposition. Lambdas with
 * a RowScope receiver can only be called where a RowScope is in scope, such as button content, and
 * lay out an icon, a spacer and text side by side. Those with a LazyItemScope receiver are emitted
 * as items of a lazy list, and the rest take no receiver.
 */
package ng.foamdeal.hymncompanion

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Shared, stateless composable lambdas used by the service screens.
object ServiceScreensSingletons {
    /**
     * Icon sizes and spacer widths differ slightly between these row labels (18 and 7 here, 16 and
     * 7 for open hymn, 17 and 5 for add hymns), so changing one label leaves the others as they
     * are.
     */
    internal val importLabel: @Composable RowScope.() -> Unit = {
      HymnIcon(AppIcon.Download, Modifier.size(18.dp))
      Spacer(Modifier.width(7.dp))
      Text(text = "Import")
    }

    internal val editItemLabel: @Composable () -> Unit = {
      Text(text = "Edit section & notes")
    }

    internal val findServicePlaceholder: @Composable () -> Unit = {
      Text(text = "Find a service")
    }

    internal val clearSearchIcon: @Composable () -> Unit = {
      HymnIcon(AppIcon.Close)
    }

    internal val moveDownIcon: @Composable () -> Unit = {
      HymnIcon(AppIcon.Down, Modifier.size(20.dp))
    }

    internal val moreActionsIcon: @Composable () -> Unit = {
      HymnIcon(AppIcon.More, Modifier.size(20.dp))
    }

    /**
     * Because the receiver is LazyItemScope, this can only be invoked as lazy list item content.
     * The icon goes to EmptyState positionally, while title and message are passed by name.
     */
    internal val noHymnsEmptyState: @Composable LazyItemScope.() -> Unit = {
      EmptyState(AppIcon.Book,
          title = "The first hymn sets the tone",
          message = "Add hymns from the library. You can arrange them and add section labels or notes for your service.")
    }

    internal val openHymnLabel: @Composable RowScope.() -> Unit = {
      HymnIcon(AppIcon.Book, Modifier.size(16.dp))
      Spacer(Modifier.width(7.dp))
      Text(text = "Open hymn")
    }

    internal val moveUpIcon: @Composable () -> Unit = {
      HymnIcon(AppIcon.Up, Modifier.size(20.dp))
    }

    internal val replaceHymnLabel: @Composable () -> Unit = {
      Text(text = "Replace hymn")
    }

    internal val addHymnsLabel: @Composable RowScope.() -> Unit = {
      HymnIcon(AppIcon.Add, Modifier.size(17.dp))
      Spacer(Modifier.width(5.dp))
      Text(text = "Add hymns")
    }

    /**
     * The search and clear icons pass no Modifier, so they take HymnIcon's default size, unlike
     * the row action icons fixed at 20.dp.
     */
    internal val searchIcon: @Composable () -> Unit = {
      HymnIcon(AppIcon.Search)
    }

    internal val deleteServiceIcon: @Composable () -> Unit = {
      HymnIcon(AppIcon.Delete, Modifier.size(20.dp))
    }

    internal val renameServiceIcon: @Composable () -> Unit = {
      HymnIcon(AppIcon.Edit, Modifier.size(20.dp))
    }

    internal val removeFromServiceLabel: @Composable () -> Unit = {
      Text(text = "Remove from service")
    }

    internal val noServicesEmptyState: @Composable LazyItemScope.() -> Unit = {
      EmptyState(AppIcon.List,
          title = "Your first service",
          message = "Choose a template for your gathering, or start a blank list. Every section is yours to change.")
    }

    internal val newServiceLabel: @Composable RowScope.() -> Unit = {
      HymnIcon(AppIcon.Add, Modifier.size(18.dp))
      Spacer(Modifier.width(7.dp))
      Text(text = "New service")
    }
}
