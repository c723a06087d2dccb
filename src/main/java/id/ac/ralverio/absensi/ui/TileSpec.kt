/*
 * Describes one clickable tile with an icon, text, tint and soft colors, and an onClick callback;
 * enabled defaults to true and active to false, so callers set only what differs.
 */
package id.ac.ralverio.absensi.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

internal data class TileSpec(
    val icon: ImageVector,
    val title: String,
    val caption: String,
    val tint: Color,
    val soft: Color,
    val enabled: Boolean = true,
    val active: Boolean = false,
    val onClick: () -> Unit
)
