/*
 * Holds button labels as top-level composable lambdas with a RowScope receiver, each drawing one
 * Text, so call sites share one instance.
 */
package ng.foamdeal.hymncompanion

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The label uses a minus sign, not a hyphen.
 */
internal val skipBackLambda: @Composable RowScope.() -> Unit = {
    Text("−10 s")
}

internal val removeLambda: @Composable RowScope.() -> Unit = {
    Text("Remove")
}

internal val closeLambda: @Composable RowScope.() -> Unit = {
    Text("Close")
}

internal val cancelLambda: @Composable RowScope.() -> Unit = {
    Text("Cancel")
}

internal val skipForwardLambda: @Composable RowScope.() -> Unit = {
    Text("+10 s")
}
