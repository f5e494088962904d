/*
 * Holds fixed Compose snippets for a hymn category screen as lambdas in object fields, so every
 * caller reuses the same instances. Their receiver types decide which slot each one fits:
 * LazyItemScope for lazy list items, RowScope for button content, and none for icon slots.
 */
package ng.foamdeal.hymncompanion

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object HymnCategoriesSingletons {
  /**
   * The 8.dp spacer separates the headline from the muted explanation below it.
   */
  internal val introHeader: @Composable LazyItemScope.() -> Unit = @Composable {
    Text(text = "Find a hymn for the moment", style = MaterialTheme.typography.headlineSmall)
    Spacer(modifier = Modifier.height(height = 8.dp))
    Text(text = "A hymn can belong to several categories. Start here, then combine categories in the hymnal.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
  }

  /**
   * The top padding sets the note apart from the list item above it.
   */
  internal val categoryUsageNote: @Composable LazyItemScope.() -> Unit = @Composable {
    Text(text = "Suggested uses for your song leader to adapt to the gathering.", modifier = Modifier.padding(top = 8.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
  }

  /**
   * The RowScope receiver matches the content slot of Material3 buttons.
   */
  internal val clearButtonLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Clear")
  }

  /**
   * Has no receiver, so it fits plain () -> Unit parameters such as icon slots.
   */
  internal val closeIcon: @Composable () -> Unit = @Composable {
    HymnIcon(icon = AppIcon.Close)
  }

  /**
   * Uses the same muted color and small text as the usage note.
   */
  internal val relatedCategoriesHint: @Composable LazyItemScope.() -> Unit = @Composable {
    Text(text = "Tap a category to find more hymns for the same purpose.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
  }
}
