package ng.foamdeal.hymncompanion

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Composable lambdas for the score viewer that capture nothing. Each one is created once and
 * reused on every recomposition instead of being rebuilt per call.
 */
internal object ScoreViewerSingletons {

  internal val sheetMusicLabel: @Composable () -> Unit = {
      Text(
          text = "Sheet music",
      )
  }

  internal val closeScoreLabel: @Composable RowScope.() -> Unit = @Composable {
      Text(
          text = "Close score",
      )
  }

  internal val keepReadingLabel: @Composable RowScope.() -> Unit = @Composable {
      Text(
          text = "Keep reading",
      )
  }

  internal val doneLabel: @Composable RowScope.() -> Unit = @Composable {
      Text(
          text = "Done",
      )
  }

  internal val zoomHintText: @Composable () -> Unit = {
      Text(
          text = "Pinch or double-tap to zoom. Drag an enlarged page to move around it.",
      )
  }
}
