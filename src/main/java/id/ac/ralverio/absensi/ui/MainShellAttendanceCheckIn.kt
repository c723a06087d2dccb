/*
 * Opens the attendance screen in check-in-only mode, with back popping the stack and the leave
 * action opening the "leave" route.
 */
package id.ac.ralverio.absensi.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal class MainShellAttendanceCheckIn(
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(animScope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Same wiring as the check-in-and-out shell, except this entry sets checkInOnly to true.
        val onBack = remember(nav) { { nav.popBackStack(); Unit } }
        // Keyed on nav, the lambda is kept across recompositions and built again only for a
        // different controller.
        val onLeave = remember(nav) { { nav.navigate("leave") } }

        AttendanceScreen(
            onBack = onBack,
            onLeave = onLeave,
            checkInOnly = true,
        )
    }
}
