package ng.foamdeal.hymncompanion

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Only the list id is passed on to the callback.
 */
private fun homeScreenItemClick(onOpen: (String) -> Unit, list: ServiceList) = onOpen(list.id)

// Home screen entry pointing to the offline hymnbook, with the saved music page count.
@Composable
private fun LazyItemScope.offlineHymnbookItem(onClick: () -> Unit, state: State<ScoreContentState>) {
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        color = MaterialTheme.colorScheme.secondaryContainer.copy(alpha = 0.65f),
    ) {
        Row(Modifier.padding(18.dp), horizontalArrangement = Arrangement.spacedBy(13.dp), verticalAlignment = Alignment.CenterVertically) {
            HymnIcon(AppIcon.Download, Modifier.size(22.dp), MaterialTheme.colorScheme.primary)
            // Weight gives the text the width left over, which keeps the chevron at the row's end.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text("Your offline hymnbook", style = MaterialTheme.typography.labelLarge)
                // A count of zero or less shows the add-music prompt, so the page count only
                // appears once at least one page is saved.
                Text(
                    if (homeScreenState(state).downloadedCount > 0) {
                        "Lyrics ready · ${homeScreenState(state).downloadedCount} music pages saved"
                    } else {
                        "Lyrics ready · Add sheet music when you need it"
                    },
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            HymnIcon(AppIcon.ChevronRight, Modifier.size(16.dp))
        }
    }
}

@Composable
private fun HomeQuickCard(title: String, subtitle: String, icon: AppIcon, modifier: Modifier, onClick: () -> Unit) {
    Surface(
        onClick = onClick,
        modifier = modifier,
        shape = RoundedCornerShape(22.dp),
        color = MaterialTheme.colorScheme.surfaceContainer,
    ) {
        // heightIn comes before padding, so the 148dp minimum includes the 18dp padding. Short
        // text keeps that height, and longer text can grow the card.
        Column(
            Modifier.heightIn(min = 148.dp).padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(9.dp),
        ) {
            HymnIcon(icon, Modifier.size(23.dp), MaterialTheme.colorScheme.primary)
            // With the 9dp column spacing on both sides, this puts 20dp (9 + 2 + 9) between the
            // icon and the title.
            Spacer(Modifier.height(2.dp))
            Text(title, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, lineHeight = 19.sp)
            Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
        }
    }
}
