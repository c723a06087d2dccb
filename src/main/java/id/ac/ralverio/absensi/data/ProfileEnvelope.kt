/*
 * Unwraps a JSON body whose profile object sits under a profile key.
 */
package id.ac.ralverio.absensi.data

data class ProfileEnvelope(val profile: ProfileData)
