/*
 * Compact employee record in which nik and position may be null.
 */
package id.ac.ralverio.absensi.data

data class EmployeeMini(
    val id: Int,
    val name: String,
    val nik: String?,
    val position: String?,
)
