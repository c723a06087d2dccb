package id.ac.ralverio.absensi.ui

/**
 * Private top-level, so only code in this file can use it.
 */
private enum class HomeSheet {
    BREAK,
    PERMISSION,
    EARLY,
    OVERTIME,
    HUMAN_ERROR,
    MACHINE_ERROR
}
