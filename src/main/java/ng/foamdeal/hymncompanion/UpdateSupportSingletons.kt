/*
 * Holds one row-scoped text label lambda, built once with the object and reused by each caller.
 */
package ng.foamdeal.hymncompanion

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object UpdateSupportSingletons {

  internal val laterLabel: @Composable RowScope.() -> Unit = @Composable {
      Text(
          text = "Later",
      )
  }
}
