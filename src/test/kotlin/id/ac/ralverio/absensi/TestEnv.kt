package id.ac.ralverio.absensi

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.CAMERA
import android.location.Location
import android.location.LocationManager
import id.ac.ralverio.absensi.data.ApiClient
import id.ac.ralverio.absensi.data.SessionStore
import id.ac.ralverio.absensi.stubs.AttendanceServer
import id.ac.ralverio.absensi.stubs.PrayerServer
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Shared helper of the tests: the app's environment, set up before MainActivity starts.
 *
 *     @get:Rule(order = 0) val env = AppEnv(login = "budi@absensi.test")   // null: start logged out
 *     @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
 *
 * Before each test: starts the stand-ins once per JVM (stubs/ AttendanceServer and PrayerServer on 127.0.0.1) and
 * points the app at them (system properties absensi.api.url, absensi.prayer.url), reloads the seed, drops ApiClient's
 * cached service (it holds an earlier test's context), grants fine/coarse location and camera, and with `login`
 * stores a token issued by the stub and that employee's id in SessionStore.
 * - `env.server`: the attendance stub's state, to assert on and to set up (read AttendanceServer's header), e.g.
 *   `server.attendance(1)`, `server.clock = { ... }`, `server.act(email, method, path, body)`.
 * - `env.gps(lat, lon, accuracy = 5f)`: the device's GPS fix, read by LocationHelper.current; none at the start.
 * Seed (stubs/seed.json): employees 1 Budi Santoso budi@absensi.test / rahasia123, 2 Siti Aminah siti@absensi.test /
 * rahasia456, 3 Andi Wijaya andi@absensi.test / rahasia789; location 1 "Kantor Pusat" at -6.2000, 106.8166, radius
 * 100 m (-6.2000, 106.8266 is about 1.1 km away); schedules from today for 7 days: Budi PAGI 07:00-15:00,
 * Siti SIANG 15:00-23:00, Andi MALAM 23:00-07:00. Prayer region: "DKI Jakarta" / "Kota Jakarta".
 */
class AppEnv(private val login: String? = null) : ExternalResource() {
    val server: AttendanceServer get() = Stubs.api
    private val app get() = RuntimeEnvironment.getApplication()

    override fun before() {
        System.setProperty("absensi.api.url", Stubs.api.baseUrl)
        System.setProperty("absensi.prayer.url", Stubs.prayer.baseUrl)
        server.reset()
        ApiClient::class.java.getDeclaredField("service").apply { isAccessible = true }.set(null, null)
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, CAMERA)
        login?.let { SessionStore(app).apply { token = server.token(it); employeeId = server.employee(it).id } }
    }

    fun gps(lat: Double, lon: Double, accuracy: Float = 5f) = shadowOf(app.getSystemService(LocationManager::class.java))
        .simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lon; this.accuracy = accuracy; time = System.currentTimeMillis()
        })

    private object Stubs {
        val api = AttendanceServer().start()
        val prayer = PrayerServer().start()
    }
}
