/*
 * Shows a snackbar asking the user to enable precise location permission.
 */
package id.ac.ralverio.absensi.ui

import androidx.compose.material3.SnackbarHostState

internal suspend fun permissionLauncherSnackbar(snackbar: SnackbarHostState) {
    snackbar.showSnackbar("Aktifkan izin Lokasi Presisi di pengaturan aplikasi.")
}
