/*
 * Picks the next upcoming prayer of a PrayerDay relative to a given time.
 */
package id.ac.ralverio.absensi.data

import java.time.LocalTime

/**
 * Returns the first prayer in listed order whose time is strictly after now, or null once Isya has
 * passed; e.g. at 12:00 with Dzuhur "11:50" and Ashar "15:10" it yields Ashar.
 */
fun PrayerDay.nextPrayer(now: LocalTime = LocalTime.now()): NextPrayer? {
    val prayers = listOf(
        NextPrayer("Subuh", subuh),
        NextPrayer("Dzuhur", dzuhur),
        NextPrayer("Ashar", ashar),
        NextPrayer("Maghrib", maghrib),
        NextPrayer("Isya", isya)
    )

    // Unparseable times are skipped.
    return prayers.firstOrNull { prayer ->
        runCatching { LocalTime.parse(prayer.time).isAfter(now) }.getOrDefault(false)
    }
}
