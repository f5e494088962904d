package ng.foamdeal.hymncompanion

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Row-scoped "Later" label, kept as one instance and reused across recompositions.
 */
internal object ComposableSingletons_UpdateSupportKt {

  internal val `lambda$_1959493631`: @Composable RowScope.() -> Unit = @Composable {
      Text(
          text = "Later",
      )
  }
}
