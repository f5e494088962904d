package ng.foamdeal.hymncompanion

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier

// Small state readers and writers, plus wrappers that forward to the screen composables.
private fun readStateText(state: MutableState<String>): String = state.value
/**
 * Writing value makes Compose recompose every reader of this state. Reading it inside a composable
 * subscribes that caller to later writes.
 */
private fun writeStateText(state: MutableState<String>, value: String) { state.value = value }
private fun readStateText2(state: MutableState<String>): String = state.value
private fun writeStateText2(state: MutableState<String>, value: String) { state.value = value }
private fun readStateText3(state: MutableState<String>): String = state.value
private fun writeStateText3(state: MutableState<String>, value: String) { state.value = value }
private fun readStateFlag(state: MutableState<Boolean>): Boolean = state.value
private fun writeStateFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
/**
 * Forwards every argument by position. The () -> Unit callbacks share one type, so their order
 * must match HomeScreen's parameters exactly, or taps fire the wrong action without any compile
 * error.
 */
@Composable private fun homeScreenUnit(items: List<CatalogItem>, snapshot: PersonalSnapshot, onOpen: () -> Unit, onOpenRoute: (String) -> Unit, onSettings: () -> Unit, onRequestNew: () -> Unit, onToggleFavorite: () -> Unit, onTogglePlaylist: () -> Unit, onSetNotificationMinute: (Int) -> Unit, onSetNotificationTime: () -> Unit, onClearNotificationTime: () -> Unit) = HomeScreen(items, snapshot, onOpen, onOpenRoute, onSettings, onRequestNew, onToggleFavorite, onTogglePlaylist, onSetNotificationMinute, onSetNotificationTime, onClearNotificationTime)
/**
 * Arguments go to LibraryScreen by position, not name. Many share a type (several String and () ->
 * Unit), so a swap of two of them still compiles but wires the wrong value or callback.
 */
@Composable private fun libraryScreenUnit(items: List<CatalogItem>, favorites: Set<String>, search: String, onSearchChange: (String) -> Unit, tab: String, onTabChange: (String) -> Unit, pageAppearanceMode: Int, onPageAppearanceChange: (Int) -> Unit, sort: String, onSortChange: (String) -> Unit, selectedCollection: String, onPinCollection: () -> Unit, onEditCollection: () -> Unit, collectionName: String, selectedHymnFullScreen: Boolean, opening: Boolean, onClearSelectedHymn: () -> Unit, onOpenPlaylists: () -> Unit, playlistIds: Set<String>, onCreatePlaylist: () -> Unit, onCreateCurrentPlaylist: () -> Unit, onImport: () -> Unit, newPlaylistName: String, busy: Boolean, message: String, audioState: AudioLibraryState, onDownloadAudio: () -> Unit) = LibraryScreen(
        items,
        favorites,
        search,
        onSearchChange,
        tab,
        onTabChange,
        pageAppearanceMode,
        onPageAppearanceChange,
        sort,
        onSortChange,
        selectedCollection,
        onPinCollection,
        onEditCollection,
        collectionName,
        selectedHymnFullScreen,
        opening,
        onClearSelectedHymn,
        onOpenPlaylists,
        playlistIds,
        onCreatePlaylist,
        onCreateCurrentPlaylist,
        onImport,
        newPlaylistName,
        busy,
        message,
        audioState,
        onDownloadAudio,
    )
@Composable private fun homeQuickCardUnit(title: String, label: String, icon: AppIcon, modifier: Modifier, onClick: () -> Unit) = HomeQuickCard(title, label, icon, modifier, onClick)

/**
 * State exposes no setter, so this reader cannot change the score content.
 */
private fun readScoreState(state: State<ScoreContentState>): ScoreContentState = state.value
