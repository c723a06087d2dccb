/*
 * Names one shift by code and label, bounded by start and end times of day.
 */
package id.ac.ralverio.absensi.ui

import java.time.LocalTime

internal data class DailyShift(
    val code: String,
    val label: String,
    val start: LocalTime,
    val end: LocalTime
)
