/*
 * Builds the quick-menu section of the home list from attendance flags passed in through the
 * constructor. On each composition it assembles a fresh list of tile specs that depends on mode,
 * appends the history tile, and hands the list to TileGrid. Clicks either write a HomeSheet value
 * into the shared sheet state or navigate through the NavHostController. The shift state is read
 * during composition, so its current value decides which tiles are enabled.
 */
package id.ac.ralverio.absensi.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccessTime
import androidx.compose.material.icons.filled.EventNote
import androidx.compose.material.icons.filled.ExitToApp
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material.icons.filled.Work
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import id.ac.ralverio.absensi.data.OvertimeState

// Isi item "Menu cepat" pada HomeScreen. Semua state diteruskan via konstruktor.
//
// Ubin yang tampil bergantung pada mode presensi:
//   checkout  → Istirahat, Izin keluar, Pulang awal
//   checkin   → Izin atau cuti
//   completed → Lembur
// Ubin Riwayat selalu tampil.
internal class QuickMenuItem(
    private val mode: String,
    private val onBreak: Boolean, private val breakAvailable: Boolean, private val onPermission: Boolean, private val canEnd: Boolean,
    private val overtimeRunning: Boolean, private val overtime: OvertimeState,
    private val nav: NavHostController, private val selectedShift: MutableState<String?>,
    private val sheet: MutableState<HomeSheet?>,
) {
    /**
     * Declared as invoke so the instance can be called like a function inside a lazy list item.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Column(
            modifier = Modifier.padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            SectionTitle("Menu cepat")
            // The order of the += calls below is the order in which tiles appear in the grid.
            val tiles = mutableListOf<TileSpec>()
            when (mode) {
                "checkout" -> {
                    tiles += TileSpec(
                        icon = Icons.Default.Timer,
                        title = "Istirahat",
                        caption = when {
                            // onBreak is checked first, so a running break shows "Sedang berjalan"
                            // even when breakAvailable is false. breakAvailable only changes the
                            // caption, not whether the tile is enabled.
                            onBreak -> "Sedang berjalan"; breakAvailable -> "Mulai atau selesai"; else -> "Kuota habis"
                        },
                        tint = BluePrimary,
                        soft = BlueContainer,
                        enabled = selectedShift.value != null && !onPermission,
                        active = onBreak,
                        onClick = { sheet.value = HomeSheet.BREAK }
                    )
                    // The break and permission tiles disable each other. With a shift chosen and
                    // onBreak true, this tile is disabled while the break tile stays enabled.
                    tiles += TileSpec(
                        icon = Icons.Default.ExitToApp,
                        title = "Izin keluar",
                        caption = if (onPermission) "Sedang di luar" else "Keluar sebentar",
                        tint = UiAmber,
                        soft = UiAmberSoft,
                        enabled = selectedShift.value != null && !onBreak,
                        active = onPermission,
                        onClick = { sheet.value = HomeSheet.PERMISSION }
                    )
                    // The caption depends only on whether a shift is chosen. Enabling needs a
                    // chosen shift with canEnd, onPermission and onBreak all false, so the tile is
                    // disabled once canEnd becomes true.
                    tiles += TileSpec(
                        icon = Icons.Default.AccessTime,
                        title = "Pulang awal",
                        caption = if (selectedShift.value != null) "Wajib beralasan" else "Pilih shift dahulu",
                        tint = UiRed,
                        soft = UiRedSoft,
                        enabled = selectedShift.value != null && !canEnd && !onPermission && !onBreak,
                        onClick = { sheet.value = HomeSheet.EARLY }
                    )
                }

                "checkin" -> {
                    // This tile navigates to the "leave" route instead of opening a sheet, and it
                    // passes no enabled or active values.
                    tiles += TileSpec(
                        icon = Icons.Default.EventNote,
                        title = "Izin atau cuti",
                        caption = "Ajukan sakit atau cuti",
                        tint = BluePrimary,
                        soft = BlueContainer,
                        onClick = { nav.navigate("leave") }
                    )
                }

                "completed" -> {
                    // The caption is chosen in order. A running overtime shows "Sedang berjalan",
                    // otherwise a non-null startedAt shows "Selesai", and otherwise the tile shows
                    // "Ajukan lembur".
                    tiles += TileSpec(
                        icon = Icons.Default.Work,
                        title = "Lembur",
                        caption = if (overtimeRunning) "Sedang berjalan" else if (overtime.startedAt != null) "Selesai" else "Ajukan lembur",
                        tint = Color(0xFF4F46E5),
                        soft = Color(0xFFE0E7FF),
                        active = overtimeRunning,
                        onClick = { sheet.value = HomeSheet.OVERTIME }
                    )
                }
            }
            // This is added after the when, so it is always the last tile. A mode value outside
            // the three branches leaves it as the only tile.
            tiles += TileSpec(Icons.Default.History, "Riwayat", "Catatan presensi", UiMuted, UiSurfaceAlt, onClick = { nav.navigate("history") })
            TileGrid(tiles)
        }
    }
}
