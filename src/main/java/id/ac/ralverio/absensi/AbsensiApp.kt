/*
 * Builds the app's root: a login gate that switches between the login screen and a
 * bottom-navigation shell, plus the shell's navigation graph. AbsensiApp reads the stored token
 * once to choose the first screen. It gives each screen a callback that flips the loggedIn flag.
 * MainShell creates the nav controller, API service, session store and two photo states once and
 * passes them into the destinations, so they outlive switching between tabs. Of the seven routes,
 * "attendance" and "leave" have no bar item.
 */
package id.ac.ralverio.absensi

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material.icons.outlined.Fingerprint
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.SwapHoriz
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import id.ac.ralverio.absensi.data.ApiClient
import id.ac.ralverio.absensi.data.SessionStore
import id.ac.ralverio.absensi.ui.BluePrimary
import id.ac.ralverio.absensi.ui.HistoryScreen
import id.ac.ralverio.absensi.ui.HomeScreen
import id.ac.ralverio.absensi.ui.LeaveScreen
import id.ac.ralverio.absensi.ui.LoginScreen
import id.ac.ralverio.absensi.ui.MainShellAttendance
import id.ac.ralverio.absensi.ui.MainShellAttendanceCheckIn
import id.ac.ralverio.absensi.ui.MainShellProfile
import id.ac.ralverio.absensi.ui.NavEntry
import id.ac.ralverio.absensi.ui.ShiftSwapScreen

/**
 * List order is the bar's order. Each route must match a composable route in MainShell's NavHost,
 * because navigating to an unknown route throws.
 */
private val navEntries = listOf(
    NavEntry("home", "Beranda", Icons.Filled.Home, Icons.Outlined.Home),
    NavEntry("attendance_checkin", "Absen", Icons.Filled.Fingerprint, Icons.Outlined.Fingerprint),
    NavEntry("history", "Riwayat", Icons.Filled.History, Icons.Outlined.History),
    NavEntry("shift_swap", "Tukar Shift", Icons.Filled.SwapHoriz, Icons.Outlined.SwapHoriz),
    NavEntry("profile", "Profil", Icons.Filled.Person, Icons.Outlined.Person),
)

/**
 * The stored token decides the first screen; logging in or out only flips the state.
 */
@Composable
fun AbsensiApp() {
    val context = LocalContext.current
    // remember keeps the flag across recompositions, so the token is read only on first
    // composition. After that, only the two callbacks below change which branch is shown.
    var loggedIn by remember { mutableStateOf(SessionStore(context).token != null) }
    MaterialTheme(colorScheme = lightColorScheme(primary = BluePrimary)) {
        if (!loggedIn) LoginScreen(onLoggedIn = { loggedIn = true })
        else MainShell(onLoggedOut = { loggedIn = false })
    }
}

@Composable
private fun MainShell(onLoggedOut: () -> Unit) {
    val context = LocalContext.current
    val nav = rememberNavController()
    val scope = rememberCoroutineScope()
    val api = remember { ApiClient.service(context) }
    val session = remember { SessionStore(context) }
    // These are held in the shell rather than in a destination so they survive tab switches.
    // profilePhoto goes to both the home and profile destinations; photoVersion goes only to
    // profile.
    val photoVersion = remember { mutableStateOf(0L) }
    val profilePhoto = remember { mutableStateOf<String?>(null) }
    // This is null until the graph has a current entry. On "attendance" or "leave" it matches no
    // bar entry, so no item is shown as selected.
    val route = nav.currentBackStackEntryAsState().value?.destination?.route

    Scaffold(bottomBar = {
        NavigationBar {
            navEntries.forEach { e ->
                NavigationBarItem(
                    selected = route == e.route,
                    onClick = {
                        nav.navigate(e.route) {
                            // Popping to the start destination keeps at most one tab above home on
                            // the back stack. saveState and restoreState bring back a tab's inner
                            // state when it is reopened, and launchSingleTop avoids a second copy
                            // when the current tab is tapped again.
                            popUpTo(nav.graph.findStartDestination().id) { saveState = true }
                            launchSingleTop = true
                            restoreState = true
                        }
                    },
                    icon = { Icon(if (route == e.route) e.activeIcon else e.inactiveIcon, null) },
                    label = { Text(e.label) },
                )
            }
        }
    }) { padding ->
        NavHost(nav, startDestination = "home", modifier = Modifier.padding(padding)) {
            composable("home") { HomeScreen(nav, api, session, profilePhoto) }
            // MainShellAttendance returns a composable function, which is then invoked with this
            // destination's scope and back stack entry. The check-in and profile routes use the
            // same pattern.
            composable("attendance") { MainShellAttendance(nav)(this, it) }
            composable("attendance_checkin") { MainShellAttendanceCheckIn(nav)(this, it) }
            composable("leave") { LeaveScreen(api) }
            composable("history") { HistoryScreen(api) }
            composable("shift_swap") { ShiftSwapScreen(api, session) }
            composable("profile") {
                MainShellProfile(scope, api, session, onLoggedOut, photoVersion, profilePhoto)(this, it)
            }
        }
    }
}
