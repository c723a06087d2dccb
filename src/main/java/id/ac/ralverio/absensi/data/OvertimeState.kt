package id.ac.ralverio.absensi.data

import com.google.gson.annotations.SerializedName

// Lembur (overtime) state.
data class OvertimeState(
    @SerializedName("started_at") val startedAt: String?,
    @SerializedName("ended_at") val endedAt: String?,
    val reason: String?,
    val minutes: Int
)
