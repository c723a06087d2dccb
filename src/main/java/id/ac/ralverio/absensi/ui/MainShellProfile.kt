/*
 * Renders the profile destination and wires refresh and logout to state passed in from outside.
 * Refresh stamps photoVersion, then loads the profile photo into profilePhoto in the background.
 * Logout runs in the shared scope, ending with onLoggedOut.
 */
package id.ac.ralverio.absensi.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry

import id.ac.ralverio.absensi.data.ApiService
import id.ac.ralverio.absensi.data.SessionStore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class MainShellProfile(
    private val scope: CoroutineScope,
    private val api: ApiService,
    private val session: SessionStore,
    private val onLoggedOut: () -> Unit,
    private val photoVersion: MutableState<Long>,
    private val profilePhoto: MutableState<String?>,
) {
    @Composable
    operator fun invoke(animScope: AnimatedContentScope, entry: NavBackStackEntry) {
        val onRefresh = remember(scope, api) {
            {
                // Set before the request starts, so ProfileScreen receives a new photoVersion even
                // if the request later fails.
                photoVersion.value = System.currentTimeMillis()
                scope.launch {
                    // Failures and non-ok responses leave the current photo untouched
                    runCatching { api.profile() }
                        .getOrNull()
                        ?.takeIf { it.ok }
                        ?.let { response ->
                            profilePhoto.value = response.data?.profile?.photo
                        }
                }
                // Returns Unit instead of the launched Job, so the lambda fits a () -> Unit
                // callback.
                Unit
            }
        }

        val onLogout = remember(scope, api, session, onLoggedOut) {
            {
                scope.launch {
                    // runCatching swallows any logout failure, so the session is still cleared and
                    // onLoggedOut still runs.
                    runCatching { api.logout() }
                    session.clear()
                    profilePhoto.value = null
                    onLoggedOut()
                }
                // Drops the Job so the callback returns Unit.
                Unit
            }
        }

        ProfileScreen(
            photoVersion = photoVersion.value,
            onRefresh = onRefresh,
            onLogout = onLogout,
        )
    }
}
