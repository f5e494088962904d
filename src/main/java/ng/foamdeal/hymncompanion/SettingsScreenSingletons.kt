/*
 * Keeps settings-screen composable content as object-level lambdas, each built once when the
 * object first loads and reused by every caller; the hymn audio card item passes the audio storage
 * lambda as its card body.
 */
package ng.foamdeal.hymncompanion

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily

internal object SettingsScreenSingletons {

  /**
   * Each font label draws its own name in the font family it names, so the choice previews itself.
   */
  internal val serifFontLabel: @Composable () -> Unit = {
      Text(
          text = "Serif",
          fontFamily = FontFamily.Serif,
      )
  }

  internal val sansSerifFontLabel: @Composable () -> Unit = {
      Text(
          text = "Sans serif",
          fontFamily = FontFamily.SansSerif,
      )
  }

  internal val audioStorageCardContent: @Composable ColumnScope.() -> Unit = @Composable {
      AudioStorageSettings()
  }

  internal val hymnAudioCardItem: @Composable LazyItemScope.() -> Unit = @Composable {
      SettingsCard(
          title = "Hymn audio",
          icon = AppIcon.Music,
          content = audioStorageCardContent,
      )
  }
}
