/*
 * Break status with an optional slot number and running and available flags.
 */
package id.ac.ralverio.absensi.data

data class BreakState(
    val slot: Int?,
    val running: Boolean,
    val available: Boolean,
)
