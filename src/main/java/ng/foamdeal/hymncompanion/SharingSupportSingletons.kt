/*
 * Holds fixed row-scoped text labels as object-level lambdas, each built once and then reused by
 * every caller.
 */
package ng.foamdeal.hymncompanion

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object SharingSupportSingletons {

  internal val shareLinkLabel: @Composable RowScope.() -> Unit = @Composable {
      Text(
          text = "Share link",
      )
  }

  internal val doneLabel: @Composable RowScope.() -> Unit = @Composable {
      Text(
          text = "Done",
      )
  }
}
