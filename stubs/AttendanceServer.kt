// Stand-in for the attendance API server (ApiService, paths under /api/mobile/), used by the tests and the start
// command: a small working in-memory server on okhttp's MockWebServer, seeded from stubs/seed.json (read from the
// working directory, the project root). Every answer is {ok, message, data}: a bad login or a missing/unknown token
// is HTTP 401, a refused rule HTTP 200 with ok=false and an Indonesian message, a path listed in `failing` HTTP 500.
// Times go out as "yyyy-MM-dd HH:mm:ss" (*_at) and "HH:mm" (*_time, shift times), dates as "yyyy-MM-dd".
// The state below is public so tests can read it and set it up, e.g. `schedule(1)!!.apply { start = "00:00"; end = "00:01" }` (today's shift
// has ended), `clock = { ... }` (the server's "now"), `leaves[0].status = "approved"`, or
// `act("siti@absensi.test", "POST", "shift-swap.php", mapOf(...))` (a call as another employee, without HTTP).
// Request keys: attendance.php parts type (checkin|checkout), lat, lon, accuracy, shift, reason (early checkout), any file
// part = photo; location-check.php lat, lon, accuracy; break.php action start|end; permission.php action out|return,
// reason (10-500); overtime.php action start|end, reason (>= 5); leave.php type sakit|cuti, start_date, end_date, reason;
// shift-swap.php my_schedule_id, target_schedule_id, reason, or id, decision approve|reject; human-error.php category,
// report; profile-password.php password, confirm_password; profile-photo.php any file part.
// Statuses: attendance hadir|terlambat (checked in after the shift's start)|pulang_awal; leave and swap pending|approved|rejected.
package id.ac.ralverio.absensi.stubs

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.annotations.SerializedName
import java.io.File
import java.net.InetAddress
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartReader
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

class Location(val id: Int, val name: String, val address: String, val latitude: Double, val longitude: Double, @SerializedName("radius_m") val radiusM: Int)

/** `schedule`: seeded shift codes from today on; `profile`: the editable profile keys, plus photo (its URL). */
class Employee(
    val id: Int, @SerializedName("user_id") val userId: Int, val nik: String, val name: String, val position: String,
    val email: String, var password: String, @SerializedName("location_id") val locationId: Int,
    val schedule: List<String>, val profile: MutableMap<String, String?>,
) { var lastLoginAt: String? = null }

/** start/end "HH:mm"; an end not after the start falls on the next day. */
class Schedule(val id: Int, var employeeId: Int, val workDate: LocalDate, var shift: String, var start: String, var end: String, val locationId: Int)
class Span(val start: LocalDateTime, val reason: String? = null) { var end: LocalDateTime? = null }

class Attendance(
    val id: Int, val employeeId: Int, val workDate: LocalDate, val locationId: Int, val shift: String?, var status: String,
    val checkinAt: LocalDateTime, val checkinDistanceM: Double, val checkinPhoto: ByteArray? = null,
) {
    var checkoutAt: LocalDateTime? = null; var checkoutDistanceM: Double? = null; var checkoutPhoto: ByteArray? = null
    var earlyReason: String? = null; var overtime: Span? = null; var humanErrorNote: String? = null
    val breaks = mutableListOf<Span>(); val permissions = mutableListOf<Span>()
}

/** status: pending, approved or rejected. */
class Leave(val id: Int, val employeeId: Int, val type: String, val startDate: LocalDate, val endDate: LocalDate, val reason: String) {
    var status = "pending"; var reviewedAt: LocalDateTime? = null
}

/** status: pending, approved or rejected. */
class Swap(
    val id: Int, val requesterId: Int, val targetId: Int, val requesterScheduleId: Int, val targetScheduleId: Int,
    val workDate: LocalDate, val reason: String, val requesterShift: String, val targetShift: String,
) { var status = "pending" }

class Session(val employeeId: Int, val deviceName: String?)
class Reply(val code: Int, val ok: Boolean, val message: String, val data: Any? = null)
private class Seed(val locations: List<Location>, val shifts: Map<String, List<String>>, val employees: List<Employee>)

class AttendanceServer {
    private val gson = GsonBuilder().serializeNulls().create()
    private val web = MockWebServer()
    /** "http://127.0.0.1:<port>/api/mobile/" once started. */
    var baseUrl = ""; private set
    var clock: () -> LocalDateTime = LocalDateTime::now
    var breakQuota = 1
    val locations = mutableListOf<Location>()
    val shifts = mutableMapOf<String, List<String>>()
    val employees = mutableListOf<Employee>()
    val schedules = mutableListOf<Schedule>()
    val attendances = mutableListOf<Attendance>()
    val leaves = mutableListOf<Leave>()
    val swaps = mutableListOf<Swap>()
    val tokens = mutableMapOf<String, Session>()
    val photos = mutableMapOf<String, ByteArray>()
    /** Paths (e.g. "leave.php") answered with HTTP 500. */
    val failing = mutableSetOf<String>()
    private var lastId = 0

    fun start() = apply {
        web.dispatcher = object : Dispatcher() { override fun dispatch(request: RecordedRequest) = serve(request) }
        web.start(InetAddress.getByName("127.0.0.1"), 0)
        baseUrl = "http://127.0.0.1:${web.port}/api/mobile/"
        reset()
    }

    /** Reloads the seed: schedules from today for each employee, no attendance, leave, swap, token or photo. */
    @Synchronized fun reset() {
        clock = LocalDateTime::now; breakQuota = 1; lastId = 0
        locations.clear(); shifts.clear(); employees.clear(); schedules.clear(); attendances.clear()
        leaves.clear(); swaps.clear(); tokens.clear(); photos.clear(); failing.clear()
        val seed = gson.fromJson(File("stubs/seed.json").readText(), Seed::class.java)
        locations += seed.locations; shifts += seed.shifts; employees += seed.employees
        for (e in employees) e.schedule.forEachIndexed { i, code ->
            schedules += Schedule(nextId(), e.id, today().plusDays(i.toLong()), code, shifts[code]!![0], shifts[code]!![1], e.locationId)
        }
    }

    fun nextId() = ++lastId
    fun today(): LocalDate = clock().toLocalDate()
    fun employee(email: String) = employees.first { it.email == email }
    fun schedule(employeeId: Int, date: LocalDate = today()) = schedules.find { it.employeeId == employeeId && it.workDate == date }
    fun attendance(employeeId: Int, date: LocalDate = today()) = attendances.find { it.employeeId == employeeId && it.workDate == date }
    /** Today's attendance, else the previous day's while its overtime runs or until halfway from its shift's end (counted from its
     *  own work date) to today's shift start: a night shift checks out after midnight, a day shift's next check-in is today's. */
    fun current(employeeId: Int, now: LocalDateTime): Attendance? {
        attendance(employeeId, now.toLocalDate())?.let { return it }
        val prev = attendance(employeeId, now.toLocalDate().minusDays(1)) ?: return null
        if (running(listOfNotNull(prev.overtime))) return prev
        val (start, end) = shiftTimes(employeeId, prev.workDate, prev.shift) ?: return null
        val next = shiftTimes(employeeId, now.toLocalDate(), null)?.first ?: start.plusDays(1)
        return prev.takeIf { now < end.plusSeconds(Duration.between(end, next).seconds / 2) }
    }
    @Synchronized fun token(email: String) = issue(employee(email), "test")
    @Synchronized fun act(email: String, method: String, path: String, body: Map<String, Any?> = emptyMap()) =
        handle(method, path, token(email), gson.toJsonTree(body).asJsonObject, emptyList())

    @Synchronized private fun serve(r: RecordedRequest): MockResponse {
        val path = r.requestUrl!!.encodedPath.removePrefix("/api/mobile/")
        if (r.method == "GET" && path.startsWith("photos/")) return photos[path.removePrefix("photos/")]
            ?.let { MockResponse().setHeader("Content-Type", "image/jpeg").setBody(Buffer().write(it)) } ?: json(Reply(404, false, "Foto tidak ditemukan."))
        if (path in failing) return json(Reply(500, false, "Server sedang gangguan, coba lagi nanti."))
        var body = JsonObject()
        val files = mutableListOf<ByteArray>()
        val type = r.getHeader("Content-Type").orEmpty()
        if (type.startsWith("multipart/")) MultipartReader(r.body, type.toMediaType().parameter("boundary")!!).use { m ->
            while (true) {
                val part = m.nextPart() ?: break
                val disposition = part.headers["Content-Disposition"].orEmpty()
                val bytes = part.body.readByteArray()
                if ("filename=" in disposition) files += bytes
                else body.addProperty(Regex("\\bname=\"([^\"]*)\"").find(disposition)!!.groupValues[1], bytes.decodeToString())
            }
        } else if (r.bodySize > 0) body = JsonParser.parseString(r.body.readUtf8()).asJsonObject
        return json(handle(r.method!!, path, r.getHeader("Authorization")?.removePrefix("Bearer ")?.trim(), body, files))
    }

    private fun json(r: Reply) = MockResponse().setResponseCode(r.code).setHeader("Content-Type", "application/json; charset=utf-8")
        .setBody(gson.toJson(mapOf("ok" to r.ok, "message" to r.message, "data" to r.data)))

    private fun handle(method: String, path: String, token: String?, b: JsonObject, files: List<ByteArray>): Reply {
        if ("$method $path" == "POST login.php") return login(b.s("email"), b.s("password"), b.s("device_name"))
        val e = tokens[token]?.let { s -> employees.first { it.id == s.employeeId } } ?: return Reply(401, false, "Sesi berakhir, silakan masuk kembali.")
        val now = clock()
        val a = current(e.id, now)
        val reason = b.s("reason")?.trim().orEmpty()
        return when ("$method $path") {
            "POST logout.php" -> { tokens.remove(token); ok("Anda telah keluar.") }
            "GET home.php" -> ok("Data beranda dimuat.", home(e, now))
            "POST location-check.php" -> {
                val (l, d) = nearest(b.d("lat") ?: return no("Lokasi GPS tidak terbaca."), b.d("lon") ?: return no("Lokasi GPS tidak terbaca."))
                ok("Jarak ke ${l.name} ${d.roundToInt()} m.", mapOf("distance_m" to d, "radius_m" to l.radiusM, "accuracy_m" to b.d("accuracy")))
            }
            "POST attendance.php" -> attend(e, a, now, b, files.firstOrNull())
            "POST break.php" -> breakAction(a, now, b.s("action"))
            "POST permission.php" -> permission(a, now, b.s("action"), reason)
            "POST overtime.php" -> overtime(a, now, b.s("action"), reason)
            "GET history.php" -> ok("Riwayat dimuat.", mapOf("items" to attendances.filter { it.employeeId == e.id }.sortedByDescending { it.workDate }.map {
                mapOf("id" to it.id, "work_date" to "${it.workDate}", "status" to it.status, "checkin_at" to dt(it.checkinAt), "checkout_at" to dt(it.checkoutAt),
                    "checkin_distance_m" to it.checkinDistanceM, "checkout_distance_m" to it.checkoutDistanceM, "overtime_started_at" to dt(it.overtime?.start),
                    "overtime_ended_at" to dt(it.overtime?.end), "location" to location(it.locationId).name)
            }))
            "GET leave.php" -> ok("Pengajuan dimuat.", mapOf("items" to leaves.filter { it.employeeId == e.id }.sortedByDescending { it.id }.map {
                mapOf("id" to it.id, "type" to it.type, "start_date" to "${it.startDate}", "end_date" to "${it.endDate}", "reason" to it.reason,
                    "status" to it.status, "reviewed_at" to dt(it.reviewedAt))
            }))
            "POST leave.php" -> leave(e, now.toLocalDate(), b, reason)
            "GET shift-swap.php" -> swapData(e, now.toLocalDate())
            "POST shift-swap.php" -> if (b.has("decision")) swapRespond(e, b) else swapRequest(e, now.toLocalDate(), b, reason)
            "GET profile.php" -> ok("Profil dimuat.", mapOf("profile" to profile(e)))
            "POST profile.php" -> {
                PROFILE_KEYS.filter { b.has(it) }.forEach { e.profile[it] = b.s(it) }
                ok("Profil berhasil disimpan.")
            }
            "POST profile-password.php" -> {
                val p = b.s("password").orEmpty()
                when {
                    p.length < 8 -> no("Password minimal 8 karakter.")
                    p != b.s("confirm_password") -> no("Konfirmasi password tidak sama.")
                    else -> { e.password = p; ok("Password berhasil diubah.") }
                }
            }
            "POST profile-photo.php" -> {
                val bytes = files.firstOrNull()?.takeIf { it.isNotEmpty() } ?: return no("Foto tidak ditemukan dalam kiriman.")
                val name = "${e.id}-${nextId()}.jpg"
                photos[name] = bytes
                e.profile["photo"] = baseUrl + "photos/" + name
                ok("Foto profil berhasil diperbarui.", mapOf("url" to e.profile["photo"]))
            }
            "POST human-error.php" -> {
                val category = b.s("category")?.trim().orEmpty()
                val report = b.s("report")?.trim().orEmpty()
                when {
                    a == null -> no("Absen masuk dahulu sebelum mencatat.")
                    category.isEmpty() || report.isEmpty() -> no("Kategori dan laporan wajib diisi.")
                    else -> { a.humanErrorNote = listOfNotNull(a.humanErrorNote, "$category: $report").joinToString("\n"); ok("Catatan $category tersimpan.") }
                }
            }
            else -> Reply(404, false, "Alamat tidak ditemukan.")
        }
    }

    private fun login(email: String?, password: String?, device: String?): Reply {
        val e = employees.find { it.email.equals(email?.trim(), ignoreCase = true) && it.password == password }
            ?: return Reply(401, false, "Email atau password salah.")
        return ok("Selamat datang, ${e.name}.", mapOf("token" to issue(e, device), "expires_in_days" to 30, "user" to
            mapOf("id" to e.userId, "employee_id" to e.id, "name" to e.name, "email" to e.email, "nik" to e.nik, "position" to e.position)))
    }

    private fun issue(e: Employee, device: String?) = UUID.randomUUID().toString().also { tokens[it] = Session(e.id, device); e.lastLoginAt = dt(clock()) }

    private fun home(e: Employee, now: LocalDateTime): Map<String, Any?> {
        val a = current(e.id, now)
        val day = a?.workDate ?: now.toLocalDate()
        val leave = leaveOn(e.id, day)
        val next = schedules.filter { it.employeeId == e.id && it.workDate > day }.minByOrNull { it.workDate }
        val mode = when { a == null -> if (leave != null) "leave" else "checkin"; a.checkoutAt == null -> "checkout"; else -> "completed" }
        return mapOf(
            "employee" to mapOf("id" to e.id, "name" to e.name, "nik" to e.nik, "position" to e.position),
            "attendance" to mapOf("exists" to (a != null), "mode" to mode, "status" to (a?.status ?: leave?.type),
                "checkin_at" to dt(a?.checkinAt), "checkout_at" to dt(a?.checkoutAt), "checkin_time" to hm(a?.checkinAt), "checkout_time" to hm(a?.checkoutAt),
                "human_error_note" to a?.humanErrorNote, "leave_type" to leave?.type,
                "break" to mapOf("slot" to a?.breaks?.size?.takeIf { it > 0 }, "running" to running(a?.breaks),
                    "available" to (a != null && a.checkoutAt == null && a.breaks.size < breakQuota)),
                "permission" to mapOf("running" to running(a?.permissions), "started_at" to dt(a?.permissions?.lastOrNull()?.takeIf { it.end == null }?.start),
                    "minutes" to minutes(a?.permissions.orEmpty(), now)),
                "overtime" to mapOf("started_at" to dt(a?.overtime?.start), "ended_at" to dt(a?.overtime?.end), "reason" to a?.overtime?.reason,
                    "minutes" to minutes(listOfNotNull(a?.overtime), now))),
            "schedule" to schedule(e.id, day)?.let { mapOf("id" to it.id, "shift" to it.shift, "start_time" to it.start, "end_time" to it.end) },
            "next_schedule" to next?.let(::sched),
            "location" to location(e.locationId), "locations" to locations,
        )
    }

    private fun attend(e: Employee, a: Attendance?, now: LocalDateTime, b: JsonObject, photo: ByteArray?): Reply {
        val (l, d) = nearest(b.d("lat") ?: return no("Lokasi GPS tidak terbaca."), b.d("lon") ?: return no("Lokasi GPS tidak terbaca."))
        if (d > l.radiusM) return no("Anda di luar area ${l.name}: jarak ${d.roundToInt()} m, batas ${l.radiusM} m.")
        val day = now.toLocalDate()
        val type = b.s("type")
        if (type == "checkin") {
            if (a != null) return no("Anda sudah absen masuk hari ini.")
            leaveOn(e.id, day)?.let { return no("Hari ini Anda tercatat ${it.type}, tidak perlu absen.") }
            val shift = b.s("shift")?.ifBlank { null } ?: schedule(e.id, day)?.shift
            val status = if (shiftTimes(e.id, day, shift)?.first?.isBefore(now) == true) "terlambat" else "hadir"
            attendances += Attendance(nextId(), e.id, day, l.id, shift, status, now, d, photo)
            return ok("Absen masuk tercatat pukul ${hm(now)}.", mapOf("distance_m" to d, "type" to type, "status" to status))
        }
        if (type != "checkout") return no("Jenis absensi tidak dikenal.")
        if (a == null) return no("Anda belum absen masuk hari ini.")
        if (a.checkoutAt != null) return no("Anda sudah absen pulang hari ini.")
        if (running(a.breaks)) return no("Selesaikan istirahat terlebih dahulu.")
        if (running(a.permissions)) return no("Anda masih izin keluar. Tekan kembali terlebih dahulu.")
        val end = shiftTimes(e.id, a.workDate, a.shift)?.second
        val reason = b.s("reason")?.trim().orEmpty()
        val early = end != null && now.isBefore(end)
        if (early && reason.isEmpty()) return no("Shift berakhir pukul ${hm(end)}. Pulang sebelum itu wajib dengan alasan.")
        if (early) { a.status = "pulang_awal"; a.earlyReason = reason }
        a.checkoutAt = now; a.checkoutDistanceM = d; a.checkoutPhoto = photo
        return ok((if (early) "Pulang awal" else "Absen pulang") + " tercatat pukul ${hm(now)}.", mapOf("distance_m" to d, "type" to type, "status" to a.status))
    }

    private fun breakAction(a: Attendance?, now: LocalDateTime, action: String?): Reply {
        if (a == null || a.checkoutAt != null) return no("Istirahat hanya bisa di antara absen masuk dan pulang.")
        val cur = a.breaks.lastOrNull()?.takeIf { it.end == null }
        return when (action) {
            "start" -> when {
                cur != null -> no("Istirahat sedang berjalan.")
                running(a.permissions) -> no("Anda sedang izin keluar. Kembali dahulu sebelum istirahat.")
                a.breaks.size >= breakQuota -> no("Kuota istirahat hari ini sudah terpakai.")
                else -> { a.breaks += Span(now); ok("Istirahat dimulai pukul ${hm(now)}.", mapOf("slot" to a.breaks.size, "type" to "start")) }
            }
            "end" -> if (cur == null) no("Tidak ada istirahat yang sedang berjalan.")
                else { cur.end = now; ok("Istirahat selesai, ${minutes(listOf(cur), now)} menit.", mapOf("slot" to a.breaks.size, "type" to "end")) }
            else -> no("Aksi istirahat tidak dikenal.")
        }
    }

    private fun permission(a: Attendance?, now: LocalDateTime, action: String?, reason: String): Reply {
        if (a == null || a.checkoutAt != null) return no("Izin keluar hanya bisa di antara absen masuk dan pulang.")
        val cur = a.permissions.lastOrNull()?.takeIf { it.end == null }
        return when (action) {
            "out" -> when {
                cur != null -> no("Anda sudah tercatat izin keluar.")
                running(a.breaks) -> no("Selesaikan istirahat terlebih dahulu.")
                reason.length !in 10..500 -> no("Alasan izin keluar harus 10 sampai 500 karakter.")
                else -> { a.permissions += Span(now, reason); ok("Izin keluar dicatat pukul ${hm(now)}.", mapOf("type" to "out")) }
            }
            "return" -> if (cur == null) no("Anda tidak sedang izin keluar.")
                else { cur.end = now; ok("Selamat datang kembali. Izin keluar ${minutes(listOf(cur), now)} menit.", mapOf("type" to "return")) }
            else -> no("Aksi izin keluar tidak dikenal.")
        }
    }

    private fun overtime(a: Attendance?, now: LocalDateTime, action: String?, reason: String): Reply = when (action) {
        "start" -> {
            val done = a?.takeIf { it.checkoutAt != null } ?: return no("Lembur hanya bisa dimulai setelah absen pulang.")
            when {
                done.overtime != null -> no("Lembur hari ini sudah tercatat.")
                reason.length < 5 -> no("Alasan lembur minimal 5 karakter.")
                else -> { done.overtime = Span(now, reason); ok("Lembur dimulai pukul ${hm(now)}.", mapOf("type" to "start")) }
            }
        }
        "end" -> {
            val o = a?.overtime?.takeIf { it.end == null } ?: return no("Tidak ada lembur yang sedang berjalan.")
            o.end = now
            ok("Lembur selesai, ${minutes(listOf(o), now)} menit.", mapOf("type" to "end"))
        }
        else -> no("Aksi lembur tidak dikenal.")
    }

    private fun leave(e: Employee, day: LocalDate, b: JsonObject, reason: String): Reply {
        val type = b.s("type")
        val start = runCatching { LocalDate.parse(b.s("start_date")) }.getOrNull()
        val end = runCatching { LocalDate.parse(b.s("end_date")) }.getOrNull()
        return when {
            type != "sakit" && type != "cuti" -> no("Jenis pengajuan harus sakit atau cuti.")
            start == null || end == null -> no("Tanggal harus berformat YYYY-MM-DD.")
            start < day -> no("Tanggal mulai tidak boleh sebelum hari ini.")
            end < start -> no("Tanggal selesai tidak boleh sebelum tanggal mulai.")
            reason.length < 5 -> no("Keterangan minimal 5 karakter.")
            else -> Leave(nextId(), e.id, type, start, end, reason).let { leaves += it; ok("Pengajuan $type tersimpan, menunggu persetujuan admin.", mapOf("id" to it.id)) }
        }
    }

    private fun swapData(e: Employee, day: LocalDate): Reply {
        val upcoming = schedules.filter { it.workDate >= day }.sortedWith(compareBy({ it.workDate }, { it.employeeId }))
        val name = { id: Int -> employees.first { it.id == id }.name }
        return ok("Data tukar shift dimuat.", mapOf(
            "my_schedules" to upcoming.filter { it.employeeId == e.id }.map(::sched),
            "other_schedules" to upcoming.filter { it.employeeId != e.id }.map(::sched),
            "history" to swaps.filter { e.id == it.requesterId || e.id == it.targetId }.sortedByDescending { it.id }.map {
                mapOf("id" to it.id, "requester_employee_id" to it.requesterId, "target_employee_id" to it.targetId, "work_date" to "${it.workDate}",
                    "reason" to it.reason, "status" to it.status, "requester_name" to name(it.requesterId), "target_name" to name(it.targetId),
                    "requester_shift" to it.requesterShift, "target_shift" to it.targetShift)
            }))
    }

    /** Body: my_schedule_id, target_schedule_id, reason. */
    private fun swapRequest(e: Employee, day: LocalDate, b: JsonObject, reason: String): Reply {
        val mine = schedules.find { it.id == b.i("my_schedule_id") && it.employeeId == e.id } ?: return no("Jadwal Anda tidak ditemukan.")
        val other = schedules.find { it.id == b.i("target_schedule_id") && it.employeeId != e.id } ?: return no("Jadwal rekan tidak ditemukan.")
        return when {
            mine.workDate != other.workDate -> no("Tukar shift hanya untuk jadwal pada tanggal yang sama.")
            mine.workDate < day -> no("Jadwal yang sudah lewat tidak bisa ditukar.")
            reason.isEmpty() -> no("Alasan tukar shift wajib diisi.")
            swaps.any { it.status == "pending" && (mine.id in listOf(it.requesterScheduleId, it.targetScheduleId) || other.id in listOf(it.requesterScheduleId, it.targetScheduleId)) } ->
                no("Jadwal ini sudah punya pengajuan tukar yang menunggu.")
            else -> {
                swaps += Swap(nextId(), e.id, other.employeeId, mine.id, other.id, mine.workDate, reason, mine.shift, other.shift)
                ok("Pengajuan tukar shift terkirim ke ${employees.first { it.id == other.employeeId }.name}.")
            }
        }
    }

    /** Body: id, decision ("approve" or "reject"); only the target answers; approving swaps the two schedules' employees. */
    private fun swapRespond(e: Employee, b: JsonObject): Reply {
        val s = swaps.find { it.id == b.i("id") } ?: return no("Pengajuan tukar shift tidak ditemukan.")
        return when {
            s.targetId != e.id -> no("Pengajuan ini bukan untuk Anda.")
            s.status != "pending" -> no("Pengajuan ini sudah diproses.")
            b.s("decision") == "approve" -> {
                val x = schedules.first { it.id == s.requesterScheduleId }
                val y = schedules.first { it.id == s.targetScheduleId }
                x.employeeId = y.employeeId.also { y.employeeId = x.employeeId }
                s.status = "approved"
                ok("Tukar shift disetujui.")
            }
            b.s("decision") == "reject" -> { s.status = "rejected"; ok("Tukar shift ditolak.") }
            else -> no("Keputusan harus approve atau reject.")
        }
    }

    private fun profile(e: Employee): Map<String, Any?> {
        val l = location(e.locationId)
        return e.profile + mapOf("id" to e.id, "nik" to e.nik, "name" to e.name, "position" to e.position, "email" to e.email,
            "location" to l.name, "location_address" to l.address, "latitude" to l.latitude, "longitude" to l.longitude, "radius_m" to l.radiusM,
            "allowed_ip" to null, "last_ip" to null, "last_login_at" to e.lastLoginAt)
    }

    private fun location(id: Int) = locations.first { it.id == id }
    private fun leaveOn(employeeId: Int, day: LocalDate) = leaves.find { it.employeeId == employeeId && it.status != "rejected" && day in it.startDate..it.endDate }
    private fun sched(s: Schedule) = mapOf("id" to s.id, "work_date" to "${s.workDate}", "employee_id" to s.employeeId,
        "employee" to employees.first { it.id == s.employeeId }.name, "shift" to s.shift, "start_time" to s.start, "end_time" to s.end,
        "location" to location(s.locationId).name)

    /** The day's shift window: today's schedule when its code matches (or no code is given), else the seed's shift table. */
    private fun shiftTimes(employeeId: Int, day: LocalDate, code: String?): Pair<LocalDateTime, LocalDateTime>? {
        val times = schedule(employeeId, day)?.takeIf { code == null || it.shift == code }?.let { listOf(it.start, it.end) } ?: shifts[code] ?: return null
        val start = day.atTime(LocalTime.parse(times[0]))
        val end = day.atTime(LocalTime.parse(times[1])).let { if (it.isAfter(start)) it else it.plusDays(1) }
        return start to end
    }

    /** The nearest work location and the haversine distance to it in metres (one decimal). */
    private fun nearest(lat: Double, lon: Double) = locations.map { l ->
        val dLat = Math.toRadians(l.latitude - lat)
        val dLon = Math.toRadians(l.longitude - lon)
        val h = sin(dLat / 2).pow(2) + cos(Math.toRadians(lat)) * cos(Math.toRadians(l.latitude)) * sin(dLon / 2).pow(2)
        l to (2 * 6_371_000.0 * asin(sqrt(h)) * 10).roundToInt() / 10.0
    }.minBy { it.second }

    private fun running(spans: List<Span>?) = spans?.lastOrNull()?.let { it.end == null } == true
    private fun minutes(spans: List<Span>, now: LocalDateTime) = spans.sumOf { Duration.between(it.start, it.end ?: now).toMinutes() }.toInt()
    private fun ok(message: String, data: Any? = null) = Reply(200, true, message, data)
    private fun no(message: String) = Reply(200, false, message)
    private fun JsonObject.s(k: String) = get(k)?.takeUnless { it.isJsonNull }?.asString
    private fun JsonObject.d(k: String) = s(k)?.toDoubleOrNull()
    private fun JsonObject.i(k: String) = d(k)?.toInt()

    private companion object {
        val PROFILE_KEYS = listOf("gender", "birth_place", "birth_date", "phone", "address", "emergency_name", "emergency_phone",
            "bank_name", "bank_account", "bank_account_name")
        fun dt(t: LocalDateTime?) = t?.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
        fun hm(t: LocalDateTime?) = t?.format(DateTimeFormatter.ofPattern("HH:mm"))
    }
}
