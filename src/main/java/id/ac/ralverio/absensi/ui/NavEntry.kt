/*
 * Describes one navigation destination: its route, its label, and separate icons for the active
 * and inactive states.
 */
package id.ac.ralverio.absensi.ui

import androidx.compose.ui.graphics.vector.ImageVector

internal data class NavEntry(
    val route: String,
    val label: String,
    val activeIcon: ImageVector,
    val inactiveIcon: ImageVector
)
