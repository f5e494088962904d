package ng.foamdeal.hymncompanion

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Builds the lookup of hymns by id and the list of recent hymns paired with their summaries,
// then lays out the home list.
@Composable
fun HomeScreen(
    hymns: List<HymnSummary>,
    personal: PersonalSnapshot,
    onSearch: () -> Unit,
    onOpen: (HymnSummary) -> Unit,
    onBrowse: () -> Unit,
    onFavorites: () -> Unit,
    onRecents: () -> Unit,
    onServices: () -> Unit,
    onService: (String) -> Unit,
    onContent: () -> Unit,
    onCategories: () -> Unit,
) {
    // When two hymns share an id, associateBy keeps the last one. Compose rebuilds the map only
    // when hymns is no longer equal to its previous value, not on every recomposition.
    val byId = remember(hymns) { hymns.associateBy { it.id } }
    val recents = personal.recents
    // Recents whose hymn is no longer in the library are dropped.
    val recentPairs = remember(recents, byId) {
        // The pairs keep the order of personal.recents.
        recents.mapNotNull { recent -> byId[recent.hymnId]?.let { recent to it } }
    }
    // Collecting here makes the screen recompose whenever ScoreContent.state emits a new value.
    val scoreState by ScoreContent.state.collectAsState()

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 20.dp, top = 10.dp, end = 20.dp, bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        item {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Text(
                    "Good day",
                    fontSize = 13.sp,
                    color = InkMuted,
                    style = TextStyle(textAlign = TextAlign.Center, fontFamily = gloriaFontFamily),
                    modifier = Modifier.fillMaxWidth(),
                )
                // copy keeps the rest of the heading style and only replaces its alignment with
                // centring.
                Text(
                    "What shall we sing?",
                    fontSize = 28.sp,
                    fontWeight = FontWeight.Bold,
                    color = Ink,
                    style = headingTextStyle().copy(textAlign = TextAlign.Center),
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }

        item { SearchPill(value = "", onClick = onSearch) }

        item { SectionHeader(title = "Services", actionLabel = "Browse Services", onAction = onServices) }
    }
}
