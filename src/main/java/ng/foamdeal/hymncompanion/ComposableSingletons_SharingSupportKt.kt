package ng.foamdeal.hymncompanion

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Row-scoped text labels, created once and reused. The row receiver is ignored because plain text
 * needs no row layout.
 */
internal object ComposableSingletons_SharingSupportKt {

  internal val `lambda$_2061111063`: @Composable RowScope.() -> Unit = @Composable {
      Text(
          text = "Share link",
      )
  }

  internal val `lambda$_1615391578`: @Composable RowScope.() -> Unit = @Composable {
      Text(
          text = "Done",
      )
  }
}
