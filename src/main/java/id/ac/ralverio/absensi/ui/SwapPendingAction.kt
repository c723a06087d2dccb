/*
 * One pending swap entry; decision is optional when constructing and defaults to empty.
 */
package id.ac.ralverio.absensi.ui

internal data class SwapPendingAction(
    val id: Int,
    val action: String,
    val decision: String = "",
    val title: String,
    val description: String
)
