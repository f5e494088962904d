/*
 * Suspends until the drawer has closed, since DrawerState.close waits for its animation.
 */
package ng.foamdeal.hymncompanion

import androidx.compose.material3.DrawerState

suspend fun closeDrawer(drawer: DrawerState) {
    drawer.close()
}
