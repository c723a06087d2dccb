/*
 * Payload of the history endpoint, holding a list of HistoryItem entries.
 */
package id.ac.ralverio.absensi.data

data class HistoryData(
    val items: List<HistoryItem>,
)
