/*
 * Shared building blocks for the screens: a bundled handwritten font, heading colours and a text
 * style read from the current MaterialTheme, one fixed success green, and the mapping from AppIcon
 * values to Material icon vectors. That mapping is private to this file and is reached here only
 * through HymnIcon. HymnIcon draws every icon without a content description at 24 dp, unless the
 * caller's modifier sets a size first. HymnRow, EmptyState and SectionHeading are layouts whose
 * optional parts appear only when their arguments are non-null. HymnBottomSheet puts column
 * content inside a modal sheet that opens fully.
 */
package ng.foamdeal.hymncompanion

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.List
import androidx.compose.material.icons.automirrored.rounded.MenuBook
import androidx.compose.material.icons.automirrored.rounded.Sort
import androidx.compose.material.icons.automirrored.rounded.Notes
import androidx.compose.material.icons.automirrored.rounded.TextSnippet
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Bookmark
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.CenterFocusStrong
import androidx.compose.material.icons.rounded.ChevronLeft
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.DarkMode
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.DragIndicator
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.FilterList
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.KeyboardArrowUp
import androidx.compose.material.icons.rounded.LightMode
import androidx.compose.material.icons.rounded.Link
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material.icons.rounded.MusicNote
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Schedule
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material.icons.rounded.Upload
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The handwritten face of the greeting, bundled as res/font/gloria.ttf. */
val gloriaFontFamily = FontFamily(Font(R.font.gloria))

/** Heading inks that follow the theme; in the light theme they are 0xFF21342A and 0xFF596A5C. */
val Ink: Color @Composable get() = MaterialTheme.colorScheme.onBackground
/**
 * onSurfaceVariant is read during composition, so this muted ink switches with the light and dark
 * themes, as Ink does.
 */
val InkMuted: Color @Composable get() = MaterialTheme.colorScheme.onSurfaceVariant

/**
 * Unlike Ink, this green is a fixed colour and stays the same in every theme.
 */
object HymnColors {
    val success = Color(0xFF2E7D32)
}

/**
 * Composable because it reads MaterialTheme.typography; copy keeps headlineMedium's size and
 * weight and swaps only the family to the platform serif.
 */
@Composable
fun headingTextStyle(): TextStyle = MaterialTheme.typography.headlineMedium.copy(fontFamily = FontFamily.Serif)

/**
 * A when expression with no else branch must cover every AppIcon value, so a new AppIcon value
 * does not compile until it is mapped here.
 */
private fun AppIcon.vector(): ImageVector = when (this) {
    AppIcon.Home -> Icons.Rounded.Home
    // Book, List, Back, Text, Notes and Sort take AutoMirrored vectors, which flip in
    // right-to-left layouts; the other vectors draw the same either way.
    AppIcon.Book -> Icons.AutoMirrored.Rounded.MenuBook
    AppIcon.Search -> Icons.Rounded.Search
    AppIcon.Heart -> Icons.Rounded.Favorite
    AppIcon.Clock -> Icons.Rounded.Schedule
    AppIcon.List -> Icons.AutoMirrored.Rounded.List
    AppIcon.Settings -> Icons.Rounded.Settings
    AppIcon.More -> Icons.Rounded.MoreVert
    AppIcon.Back -> Icons.AutoMirrored.Rounded.ArrowBack
    AppIcon.Add -> Icons.Rounded.Add
    AppIcon.Share -> Icons.Rounded.Share
    AppIcon.Text -> Icons.AutoMirrored.Rounded.TextSnippet
    AppIcon.Notes -> Icons.AutoMirrored.Rounded.Notes
    AppIcon.Sun -> Icons.Rounded.LightMode
    AppIcon.Moon -> Icons.Rounded.DarkMode
    AppIcon.ChevronRight -> Icons.Rounded.ChevronRight
    AppIcon.ChevronLeft -> Icons.Rounded.ChevronLeft
    AppIcon.Up -> Icons.Rounded.KeyboardArrowUp
    AppIcon.Down -> Icons.Rounded.KeyboardArrowDown
    AppIcon.Delete -> Icons.Rounded.Delete
    AppIcon.Edit -> Icons.Rounded.Edit
    AppIcon.Play -> Icons.Rounded.PlayArrow
    AppIcon.Pause -> Icons.Rounded.Pause
    AppIcon.Close -> Icons.Rounded.Close
    AppIcon.Download -> Icons.Rounded.Download
    AppIcon.Upload -> Icons.Rounded.Upload
    AppIcon.Check -> Icons.Rounded.Check
    AppIcon.Focus -> Icons.Rounded.CenterFocusStrong
    AppIcon.Info -> Icons.Rounded.Info
    AppIcon.Music -> Icons.Rounded.MusicNote
    AppIcon.Grip -> Icons.Rounded.DragIndicator
    AppIcon.Link -> Icons.Rounded.Link
    AppIcon.Sort -> Icons.AutoMirrored.Rounded.Sort
    AppIcon.Filter -> Icons.Rounded.FilterList
    AppIcon.Bookmark -> Icons.Rounded.Bookmark
    // ChevronDown and Down map to different glyphs, ExpandMore and KeyboardArrowDown, so the two
    // values look different on screen.
    AppIcon.ChevronDown -> Icons.Rounded.ExpandMore
}

/** Decorative by default: the control around it carries the label. */
@Composable
fun HymnIcon(icon: AppIcon, modifier: Modifier = Modifier, tint: Color = LocalContentColor.current) =
    Icon(icon.vector(), contentDescription = null, modifier = modifier.size(24.dp), tint = tint)

/**
 * The whole row, padding included, is the click target because clickable comes before padding in
 * the modifier chain.
 */
@Composable
fun HymnRow(
    hymn: HymnSummary,
    isFavorite: Boolean,
    onClick: () -> Unit,
    pillLabel: String? = null,
    action: (@Composable () -> Unit)? = null,
) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // A minimum width of 52 dp keeps titles lined up across rows whose numbers differ in
        // length, as long as each number fits in that width.
        Text(
            hymn.number,
            Modifier.widthIn(min = 52.dp),
            color = MaterialTheme.colorScheme.primary,
            fontSize = 22.sp,
            fontFamily = FontFamily.Serif,
            textAlign = TextAlign.Center,
        )
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Long titles stop at two lines with an ellipsis, so the title never takes more than
            // two lines.
            Text(hymn.title, style = MaterialTheme.typography.titleMedium, maxLines = 2, overflow = TextOverflow.Ellipsis)
            pillLabel?.let {
                // RoundedCornerShape(50) rounds each corner by half the shape's smaller side,
                // which gives the label pill-shaped ends. No pill is drawn when pillLabel is null.
                Surface(shape = RoundedCornerShape(50), color = MaterialTheme.colorScheme.secondaryContainer) {
                    Text(it, Modifier.padding(horizontal = 8.dp, vertical = 2.dp), style = MaterialTheme.typography.labelSmall)
                }
            }
        }
        // HymnIcon appends size(24.dp) after the caller's modifier, and the earlier size(18.dp)
        // fixes the constraints first, so the heart draws at 18 dp. Its red is fixed and does not
        // follow the theme.
        if (isFavorite) HymnIcon(AppIcon.Heart, Modifier.size(18.dp), Color(0xFFC62828))
        // The optional action comes last, after the heart, at the end of the row.
        action?.invoke()
    }
}

@Composable
fun EmptyState(icon: AppIcon, title: String, message: String, actionLabel: String? = null, onAction: (() -> Unit)? = null) {
    Column(
        Modifier.fillMaxWidth().padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // For the same reason as the heart, this icon draws at 40 dp rather than HymnIcon's 24 dp.
        HymnIcon(icon, Modifier.size(40.dp), MaterialTheme.colorScheme.primary)
        Text(title, style = MaterialTheme.typography.titleLarge, textAlign = TextAlign.Center)
        Text(message, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center)
        // The button needs both a label and a handler; with only one of them, nothing is drawn.
        if (actionLabel != null && onAction != null) TextButton(onAction) { Text(actionLabel) }
    }
}

@Composable
fun SectionHeading(title: String, actionLabel: String?, onAction: () -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // Weight 1f lets the title take the spare width and pushes any action button to the end.
        // When actionLabel is null, onAction is never used.
        Text(title, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
        actionLabel?.let { TextButton(onAction) { Text(it) } }
    }
}

/** A modal sheet whose inner scrolling never drags the sheet itself. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HymnBottomSheet(onDismiss: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // skipPartiallyExpanded = true makes the sheet open straight to full height, with no half-open
    // stop.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
    ) {
        // Passing content to Column as its content lambda gives callers a ColumnScope receiver.
        // The nestedScroll modifier then receives the nested scroll events from their scrollable
        // children.
        Column(Modifier.nestedScroll(SheetContentScrollBoundary), content = content)
    }
}
