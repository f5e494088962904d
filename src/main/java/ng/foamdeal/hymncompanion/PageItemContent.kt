/*
 * Draws one hymn page, picked by index, as an item of a lazy list. The notes flag chooses between
 * score images and lyric text. Tapping a score writes its path into zoomScore to open a zoom.
 * Lyric text is sized from the shared font-size and line-spacing states. Review buttons, hidden in
 * immersive mode, turn showReview on or off through action objects remembered per state holder.
 * The item reads these states during composition, so a change to any of them recomposes it.
 */
package ng.foamdeal.hymncompanion

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.font.GenericFontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class PageItemContent(
    private val items: List<HymnPage>,
    private val hymn: Hymn,
    private val immersive: Boolean,
    private val showReview: MutableState<Boolean>,
    private val fontFamily: GenericFontFamily,
    private val notes: MutableState<Boolean>,
    private val zoomScore: MutableState<String?>,
    private val fontSize: MutableFloatState,
    private val lineSpacing: MutableFloatState
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val page: HymnPage = items[index]
        Column(modifier = Modifier.fillMaxWidth(), 
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start) {
            // The section heading is only shown where the section changes from the previous page.
            if (page.section.isNotEmpty() && (index == 0 || hymn.pages[index-1].section != page.section)) {
                Text(text = page.section, modifier = Modifier.padding(top = 16.dp, bottom = 12.dp), color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.SemiBold, letterSpacing = 1.sp, style = MaterialTheme.typography.labelMedium)
            } else {
                // This keeps the same top gap on pages that add no heading, so the page bodies
                // line up.
                Spacer(Modifier.height(16.dp))
            }
            if (notes.value) {
                if (!immersive && page.reconstructed) {
                    // The action is remembered against the showReview holder, so recomposition
                    // reuses one object unless the holder itself changes.
                    TextButton(onClick = remember(showReview) { ScoreReviewAction(showReview) }, contentPadding = PaddingValues(0.dp)) { ScoreReviewLabel() }
                }
                // With no score images the placeholder for the slide is shown, and the loop below
                // then draws nothing.
                if (page.scores.isEmpty()) {
                    ReaderMissingPage(page.slide)
                }
                page.scores.forEach { scorePath ->
                    key(scorePath) {
                        // The description is built from the hymn title and slide number, so each
                        // score of one page gets the same text.
                        val description = hymn.summary.title + ", score page " + page.slide
                        // The action is keyed on both the state holder and the path, so it is
                        // rebuilt only when either one changes.
                        val zoomScoreAction = remember(zoomScore, scorePath) { ZoomScoreAction(scorePath, zoomScore) }
                        ScoreImage(path = scorePath, description = description, modifier = Modifier.fillMaxWidth().clickable(onClick = zoomScoreAction))
                    }
                }
            } else {
                // In lyrics mode a page without lines shows the placeholder rather than an empty
                // Text.
                if (page.lines.isEmpty()) {
                    ReaderMissingPage(page.slide)
                } else {
                    // All lines go into one Text, and the line height is font size times spacing,
                    // so 18 sp at 1.4 gives 25.2 sp.
                    Text(
                        text = page.lines.joinToString(separator = "\n"),
                        fontSize = fontSize.floatValue.sp,
                        lineHeight = (fontSize.floatValue * lineSpacing.floatValue).sp,
                        fontFamily = fontFamily
                    )
                }
                if (page.additionalVoice.isNotEmpty()) {
                    // The additional voice is set at 86% of the font size and 90% of the main line
                    // height, so at 18 sp and 1.4 it gives about 15.5 sp text on 22.7 sp lines.
                    Text(
                        text = page.additionalVoice.joinToString(separator = "\n"),
                        modifier = Modifier.padding(top = 12.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = (fontSize.floatValue * 0.86f).sp,
                        fontStyle = FontStyle.Italic,
                        lineHeight = (fontSize.floatValue * lineSpacing.floatValue * 0.9f).sp,
                        fontFamily = fontFamily
                    )
                }
                // The text-review button needs lyrics, so a page showing the missing-page
                // placeholder never offers it.
                if (!immersive && page.needsReview && page.lines.isNotEmpty()) {
                    TextButton(onClick = remember(showReview) { TextReviewAction(showReview) }, contentPadding = PaddingValues(0.dp)) { TextReviewLabel() }
                }
            }
            // Immersive mode uses a wider gap and drops the divider, so pages run together without
            // rules between them.
            Spacer(Modifier.height(if (immersive) 22.dp else 18.dp))
            if (!immersive) HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f))
        }
    }
}
