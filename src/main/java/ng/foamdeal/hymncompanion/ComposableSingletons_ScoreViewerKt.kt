package ng.foamdeal.hymncompanion

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Composable lambdas for the score viewer that capture nothing. Each one is created once and
 * reused on every recomposition instead of being rebuilt per call.
 */
internal object ComposableSingletons_ScoreViewerKt {

  /**
   * tracked is false because the body reads no state, so nothing can invalidate it. The key
   * identifies this lambda's group.
   */
  internal val `lambda$_1738991573`: @Composable () -> Unit = composableLambdaInstance(
      key = -1738991573,
      tracked = false
  ) @Composable {
      Text(
          text = "Sheet music",
      )
  } as @Composable () -> Unit

  internal val `lambda$797159698`: @Composable RowScope.() -> Unit = @Composable {
      Text(
          text = "Close score",
      )
  }

  internal val `lambda$1778114512`: @Composable RowScope.() -> Unit = @Composable {
      Text(
          text = "Keep reading",
      )
  }

  internal val `lambda$_1221987195`: @Composable RowScope.() -> Unit = @Composable {
      Text(
          text = "Done",
      )
  }

  internal val `lambda$898969482`: @Composable () -> Unit = composableLambdaInstance(
      key = 898969482,
      tracked = false
  ) @Composable {
      Text(
          text = "Pinch or double-tap to zoom. Drag an enlarged page to move around it.",
      )
  } as @Composable () -> Unit
}
