/*
 * Wraps the list of leave items parsed from one JSON object.
 */
package id.ac.ralverio.absensi.data

data class LeaveListData(
    val items: List<LeaveItem>
)
