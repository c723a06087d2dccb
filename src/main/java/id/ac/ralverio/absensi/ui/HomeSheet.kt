package id.ac.ralverio.absensi.ui

/**
 * Internal top-level, so the whole module can use it.
 */
internal enum class HomeSheet {
    BREAK,
    PERMISSION,
    EARLY,
    OVERTIME,
    HUMAN_ERROR,
    MACHINE_ERROR
}
