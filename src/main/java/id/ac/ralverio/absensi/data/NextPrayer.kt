/*
 * Pairs a prayer name with its raw time string, as built by nextPrayer.
 */
package id.ac.ralverio.absensi.data

data class NextPrayer(val name: String, val time: String)
