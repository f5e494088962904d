package ng.foamdeal.hymncompanion

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Shared composable content slots used by the service planning screens.
object ComposableSingletonsServicePlanningScreensKt {
    /**
     * Each slot is a single val on an object, so every caller gets the same lambda instance on
     * every recomposition. None take parameters, so any text or icon that has to vary can't live
     * here.
     */
    internal val lambda_1560271222: @Composable () -> Unit = {
    HymnIcon(AppIcon.Back)
}

    internal val lambda_1207158203: @Composable () -> Unit = {
    HymnIcon(AppIcon.Close)
}

    internal val lambda_643668884: @Composable () -> Unit = {
    HymnIcon(AppIcon.Close)
}

    internal val lambda_190113586: @Composable () -> Unit = {
    Text(text = "Find an occasion or gathering")
}

    internal val lambda_2022495796: @Composable () -> Unit = {
    HymnIcon(AppIcon.Search)
}

    /**
     * The RowScope receiver means this fills a row slot. The 18.dp icon and 8.dp spacer sit before
     * the label, matching the slot further down.
     */
    internal val lambda_1594179813: @Composable RowScope.() -> Unit = {
    HymnIcon(AppIcon.Add, modifier = Modifier.size(18.dp))
    Spacer(modifier = Modifier.width(8.dp))
    Text(text = "Start a blank service")
}

    internal val lambda_1811944759: @Composable RowScope.() -> Unit = {
    Text(text = "Clear filters")
}

    internal val lambda_407338540: @Composable () -> Unit = {
    Text(text = "Service name")
}

    /**
     * The LazyItemScope receiver means this can only be used as the body of a lazy list item.
     */
    internal val lambda_154308275: @Composable LazyItemScope.() -> Unit = {
    Text(text = "You can browse the whole hymnbook, add sections and arrange everything in your own order.")
}

    /**
     * MaterialTheme is read when this composes, so colour and type follow whatever theme is in
     * effect where the item is placed.
     */
    internal val lambda_901754614: @Composable LazyItemScope.() -> Unit = {
    Text(text = "Suggestions guide your choices. Browse all hymns is always available.", modifier = Modifier.padding(top = 10.dp), color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall)
}

    internal val lambda_1416005513: @Composable RowScope.() -> Unit = {
    Text(text = "Add section")
}

    internal val lambda_1628456082: @Composable RowScope.() -> Unit = {
    Text(text = "Browse all hymns")
}

    internal val lambda_1307475281: @Composable RowScope.() -> Unit = {
    Text(text = "Make a copy")
}

    internal val lambda_971580678: @Composable () -> Unit = {
    HymnIcon(AppIcon.More)
}

    internal val lambda_1001592527: @Composable () -> Unit = {
    Text(text = "Edit section & suggestions")
}

    internal val lambda_1217364710: @Composable () -> Unit = {
    Text(text = "Move section up")
}

    internal val lambda_1993142457: @Composable () -> Unit = {
    Text(text = "Move section down")
}

    internal val lambda_908682328: @Composable () -> Unit = {
    Text(text = "Remove section, keep hymns")
}

    internal val lambda_61645203: @Composable RowScope.() -> Unit = {
    HymnIcon(AppIcon.Add, modifier = Modifier.size(18.dp))
    Spacer(modifier = Modifier.width(8.dp))
    Text(text = "Add another section")
}

    internal val lambda_1912039199: @Composable () -> Unit = {
    HymnIcon(AppIcon.ChevronRight)
}

    internal val lambda_1515576638: @Composable () -> Unit = {
    Text(text = "Without a section")
}

    /**
     * This has the same label as a RowScope slot above but no receiver, so the two can't stand in
     * for each other.
     */
    internal val lambda_806383167: @Composable () -> Unit = {
    Text(text = "Browse all hymns")
}

    internal val lambda_1271252283: @Composable () -> Unit = {
    HymnIcon(AppIcon.Close)
}

    internal val lambda_486892280: @Composable () -> Unit = {
    Text(text = "Section name")
}

    internal val lambda_1298925536: @Composable () -> Unit = {
    HymnIcon(AppIcon.Close)
}

    internal val lambda_925697086: @Composable () -> Unit = {
    HymnIcon(AppIcon.Search)
}

    internal val lambda_695660668: @Composable RowScope.() -> Unit = {
    Text(text = "Clear search")
}

    internal val lambda_56035625: @Composable LazyItemScope.() -> Unit = {
    Text(text = "Suggest hymns from these categories. Leave empty to browse all hymns.", modifier = Modifier.padding(vertical = 8.dp), style = MaterialTheme.typography.bodySmall)
}

    internal val lambda_435897239: @Composable RowScope.() -> Unit = {
    Text(text = "Save section")
}
}
