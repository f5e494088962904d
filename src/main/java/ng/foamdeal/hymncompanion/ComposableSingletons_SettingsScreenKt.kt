package ng.foamdeal.hymncompanion

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.text.font.FontFamily

/**
 * Composable lambdas for the settings screen that capture nothing. Each one is built once and
 * reused.
 */
internal object ComposableSingletons_SettingsScreenKt {

  internal val `lambda$_282938034`: @Composable () -> Unit = composableLambdaInstance(
      key = -282938034,
      tracked = false
  ) @Composable {
      // Each font label is drawn in the family it names, so the option previews itself.
      Text(
          text = "Serif",
          fontFamily = FontFamily.Companion.Serif,
      )
  } as @Composable () -> Unit

  internal val `lambda$_646372859`: @Composable () -> Unit = composableLambdaInstance(
      key = -646372859,
      tracked = false
  ) @Composable {
      Text(
          text = "Sans serif",
          fontFamily = FontFamily.Companion.SansSerif,
      )
  } as @Composable () -> Unit

  internal val `lambda$_256258118`: @Composable ColumnScope.() -> Unit = @Composable {
      AudioStorageSettings()
  }

  /**
   * The card's content is the shared lambda above, so SettingsCard receives the same object on
   * every call rather than a fresh one.
   */
  internal val `lambda$_1996057784`: @Composable LazyItemScope.() -> Unit = @Composable {
      SettingsCard(
          title = "Hymn audio",
          icon = AppIcon.Music,
          content = ComposableSingletons_SettingsScreenKt.`lambda$_256258118`,
      )
  }
}
