/*
 * Holds what one punch option needs for display: title, subtitle, icon, a list of colors, an
 * enabled flag and a caption.
 */
package id.ac.ralverio.absensi.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

internal data class Punch(
    val title: String,
    val sub: String,
    val icon: ImageVector,
    val colors: List<Color>,
    val enabled: Boolean,
    val caption: String
)
