package ng.foamdeal.hymncompanion

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Row-scoped text labels, created once and reused. The row receiver is ignored because plain text
 * needs no row layout.
 */
internal object `ComposableSingletons$SharingSupportKt` {

  internal val `lambda$_2061111063`: @Composable RowScope.() -> Unit = composableLambdaInstance(
      key = -2061111063,
      tracked = false
  ) @Composable { _: RowScope ->
      Text(
          text = "Share link",
      )
  } as @Composable RowScope.() -> Unit

  internal val `lambda$_1615391578`: @Composable RowScope.() -> Unit = composableLambdaInstance(
      key = -1615391578,
      tracked = false
  ) @Composable { _: RowScope ->
      Text(
          text = "Done",
      )
  } as @Composable RowScope.() -> Unit
}
