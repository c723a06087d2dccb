/*
 * Renders a lazy-list item with the leave-history load error and a full-width retry button. The
 * button calls reloadLeave with the caller's scope, api and MutableState holders, so any refresh
 * is written back into state that other composables share.
 */
package id.ac.ralverio.absensi.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import id.ac.ralverio.absensi.data.ApiService
import id.ac.ralverio.absensi.data.HomeData
import id.ac.ralverio.absensi.data.LeaveItem

import kotlinx.coroutines.CoroutineScope

// Card shown when the leave history could not be loaded, with a button to reload it.
@Composable
internal fun LazyItemScope.LeaveScreenItem(
    scope: CoroutineScope,
    api: ApiService,
    leaveError: MutableState<String>,
    homeLoading: MutableState<Boolean>,
    home: MutableState<HomeData?>,
    homeError: MutableState<String>,
    snackbar: SnackbarHostState,
    leaveLoading: MutableState<Boolean>,
    leaveRows: MutableState<List<LeaveItem>>
) {
    ModernCard {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // leaveError.value is read during composition, so the note recomposes whenever that
            // state changes.
            InfoNote(
                text = "Riwayat gagal dimuat: ${leaveError.value}",
                softColor = UiAmberSoft,
                textColor = UiAmber
            )
            // Keyed on scope and api, so OutlinedButton gets the same onClick instance across
            // recompositions until one of those changes.
            val onRetry = remember(scope, api) {
                { reloadLeave(scope, api, homeLoading, home, homeError, snackbar, leaveLoading, leaveRows, leaveError) }
            }
            // onClick only starts reloadLeave with the holders received here. Loading flags and
            // errors are left to that function.
            OutlinedButton(
                onClick = onRetry,
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("Muat ulang")
            }
        }
    }
}
