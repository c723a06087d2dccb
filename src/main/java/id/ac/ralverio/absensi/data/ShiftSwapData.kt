/*
 * Bundles the my_schedules and other_schedules lists with the swap history, all parsed from one
 * JSON object by Gson.
 */
package id.ac.ralverio.absensi.data

import com.google.gson.annotations.SerializedName

data class ShiftSwapData(
    @SerializedName("my_schedules") val mySchedules: List<SwapSchedule>,
    @SerializedName("other_schedules") val otherSchedules: List<SwapSchedule>,
    val history: List<SwapHistory>
)
