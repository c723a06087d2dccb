// Stand-in for the prayer-times server (PrayerApiService: POST api/v2/shalat), used by the tests and the start command:
// a MockWebServer that computes the requested month's times with the adhan package (Singapore method: Fajr 20°,
// Isha 18°, as Indonesia uses) for the requested kabkota's coordinates, given as "HH:mm" in Asia/Jakarta.
// Imsak is Subuh - 10 min, Dhuha sunrise + 15 min. An unknown region is answered with code 404 (HTTP 404).
package id.ac.ralverio.absensi.stubs

import com.batoulapps.adhan.CalculationMethod
import com.batoulapps.adhan.Coordinates
import com.batoulapps.adhan.PrayerTimes
import com.batoulapps.adhan.data.DateComponents
import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import java.net.InetAddress
import java.time.YearMonth
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Date
import java.util.Locale
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/**
 * Until start() runs, baseUrl stays empty and nothing listens; start binds a random loopback port.
 * serve checks the method and path, then the JSON body, then the region, then the year and month,
 * so the first check that fails picks the reply. Every reply wraps code, message and data in one
 * JSON envelope, with data written out as null on errors.
 */
class PrayerServer {
    private val gson = GsonBuilder().serializeNulls().create()
    private val web = MockWebServer()
    /** "http://127.0.0.1:<port>/" once started. */
    var baseUrl = ""; private set
    /** (provinsi, kabkota) to coordinates. */
    val regions = mutableMapOf(
        ("DKI Jakarta" to "Kota Jakarta") to Coordinates(-6.2088, 106.8456),
        ("Jawa Barat" to "Kota Bandung") to Coordinates(-6.9175, 107.6191),
        ("Jawa Timur" to "Kota Surabaya") to Coordinates(-7.2575, 112.7521),
    )

    fun start() = apply {
        web.dispatcher = object : Dispatcher() { override fun dispatch(request: RecordedRequest) = serve(request) }
        web.start(InetAddress.getByName("127.0.0.1"), 0)
        baseUrl = "http://127.0.0.1:${web.port}/"
    }

    private fun serve(r: RecordedRequest): MockResponse {
        if (r.method != "POST" || r.requestUrl?.encodedPath != "/api/v2/shalat") return reply(404, "Alamat tidak ditemukan.")
        val b = runCatching { JsonParser.parseString(r.body.readUtf8()).asJsonObject }.getOrNull() ?: return reply(400, "Permintaan tidak valid.")
        val provinsi = b["provinsi"]?.asString
        val kabkota = b["kabkota"]?.asString
        val place = regions[provinsi to kabkota] ?: return reply(404, "Jadwal untuk $kabkota, $provinsi tidak ditemukan.")
        val month = runCatching { YearMonth.of(b["tahun"].asInt, b["bulan"].asInt) }.getOrNull() ?: return reply(400, "Bulan atau tahun tidak valid.")
        val params = CalculationMethod.SINGAPORE.parameters
        val jadwal = (1..month.lengthOfMonth()).map { d ->
            val date = month.atDay(d)
            val t = PrayerTimes(place, DateComponents(date.year, date.monthValue, d), params)
            fun at(time: Date, plusMinutes: Long = 0) = time.toInstant().plusSeconds(plusMinutes * 60).atZone(WIB).format(HM)
            mapOf("tanggal" to d, "tanggal_lengkap" to "$date", "hari" to date.dayOfWeek.getDisplayName(TextStyle.FULL, ID),
                "imsak" to at(t.fajr, -10), "subuh" to at(t.fajr), "terbit" to at(t.sunrise), "dhuha" to at(t.sunrise, 15),
                "dzuhur" to at(t.dhuhr), "ashar" to at(t.asr), "maghrib" to at(t.maghrib), "isya" to at(t.isha))
        }
        return reply(200, "Jadwal shalat berhasil dimuat.", mapOf("provinsi" to provinsi, "kabkota" to kabkota, "bulan" to month.monthValue,
            "tahun" to month.year, "bulan_nama" to month.month.getDisplayName(TextStyle.FULL, ID), "jadwal" to jadwal))
    }

    private fun reply(code: Int, message: String, data: Any? = null) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json; charset=utf-8").setBody(gson.toJson(mapOf("code" to code, "message" to message, "data" to data)))

    private companion object {
        val WIB: ZoneId = ZoneId.of("Asia/Jakarta")
        val HM: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")
        val ID: Locale = Locale.forLanguageTag("id-ID")
    }
}
