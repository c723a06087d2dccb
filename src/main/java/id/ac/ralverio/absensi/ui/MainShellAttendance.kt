/*
 * Renders the attendance destination, handing AttendanceScreen callbacks that pop the back stack
 * or open the "leave" route, with check-in-only mode turned off.
 */
package id.ac.ralverio.absensi.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal class MainShellAttendance(
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(animScope: AnimatedContentScope, entry: NavBackStackEntry) {
        // popBackStack returns a Boolean, so the trailing Unit makes this a () -> Unit; keying on
        // nav keeps the same lambda across recompositions.
        val onBack = remember(nav) { { nav.popBackStack(); Unit } }
        val onLeave = remember(nav) { { nav.navigate("leave") } }

        AttendanceScreen(
            onBack = onBack,
            onLeave = onLeave,
            checkInOnly = false,
        )
    }
}
