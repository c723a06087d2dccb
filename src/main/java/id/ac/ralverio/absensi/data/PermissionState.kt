package id.ac.ralverio.absensi.data

import com.google.gson.annotations.SerializedName

// Permission (izin keluar / minta izin) state
data class PermissionState(
    val running: Boolean = false,
    @SerializedName("started_at") val startedAt: String? = null,
    val minutes: Int = 0
)
