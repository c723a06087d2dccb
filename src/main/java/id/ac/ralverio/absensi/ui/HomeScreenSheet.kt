/*
 * Renders the body of a home-screen bottom sheet for attendance actions: break, permission to
 * leave, early leave, overtime, and human-error or machine-error notes. The caller passes
 * read-only flags taken from the current home data, plus MutableState holders for the open sheet,
 * the busy flag and every form field. Typed text therefore lives in the caller's state, and this
 * class keeps nothing of its own. Location-bound actions go through runWithGps with an action
 * built by the matching GpsAction factory. The two note forms go through saveOperationalNote with
 * a category label and a report string.
 */
package id.ac.ralverio.absensi.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccessTime
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.ExitToApp
import androidx.compose.material.icons.filled.ReportProblem
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material.icons.filled.Work
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import id.ac.ralverio.absensi.data.ApiService
import id.ac.ralverio.absensi.data.HomeData
import id.ac.ralverio.absensi.data.OvertimeState
import id.ac.ralverio.absensi.data.ProfileData
import id.ac.ralverio.absensi.data.SessionStore
import kotlinx.coroutines.CoroutineScope

/**
 * The Boolean and String parameters are snapshots read once, when an instance is built, so the
 * headers and branches below reflect them only as of that build. The MutableState parameters are
 * shared with the caller, and writes to them here are seen there.
 */
internal class HomeScreenSheet(
    private val onBreak: Boolean,
    private val context: Context,
    private val permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val scope: CoroutineScope,
    private val api: ApiService,
    private val session: SessionStore,
    private val breakAvailable: Boolean,
    private val onPermission: Boolean,
    private val permissionMinutes: String,
    private val overtimeRunning: Boolean,
    private val overtime: OvertimeState,
    private val sheet: MutableState<HomeSheet?>,
    private val busy: MutableState<Boolean>,
    private val snackbar: SnackbarHostState,
    private val loading: MutableState<Boolean>,
    private val home: MutableState<HomeData?>,
    private val humanErrorSaved: MutableState<String?>,
    private val selectedShift: MutableState<String?>,
    private val profileData: MutableState<ProfileData?>,
    private val error: MutableState<String?>,
    private val pendingAfterPermission: MutableState<(() -> Unit)?>,
    private val permissionReason: MutableState<String>,
    private val earlyReason: MutableState<String>,
    private val overtimeReason: MutableState<String>,
    private val humanErrorDescription: MutableState<String>,
    private val humanErrorQty: MutableState<String>,
    private val humanErrorUnit: MutableState<String>,
    private val humanErrorNominal: MutableState<String>,
    private val machineName: MutableState<String>,
    private val machineProblem: MutableState<String>,
    private val machineAction: MutableState<String>,
) {
    // Call from inside the sheet's column content. Everything visible comes from the current value
    // of sheet plus the snapshot flags.
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
      // Vertical scrolling plus navigation-bar and IME insets keep the lower fields and the action
      // button reachable when the keyboard opens on the longer forms.
      Column(
        modifier = Modifier
          .fillMaxWidth()
          .verticalScroll(rememberScrollState())
          .padding(horizontal = 20.dp)
          .padding(bottom = 16.dp)
          .navigationBarsPadding()
          .imePadding(),
        verticalArrangement = Arrangement.spacedBy(14.dp),
      ) {
        // The sheet value alone chooses which form is drawn. A null or unhandled value falls to
        // the empty else branch, leaving only the close button.
        when (sheet.value) {
          HomeSheet.BREAK -> {
            SheetHeader(Icons.Default.Timer, BluePrimary, BlueContainer, "Istirahat",
              if (onBreak) "Istirahat sedang berjalan" else "Waktu istirahat tidak dihitung sebagai jam kerja")
            // When onBreak is true, only the finish action is offered, with the third argument
            // fixed to true. Otherwise the start action is shown.
            if (onBreak) {
              InfoNote("Ketuk selesai saat Anda kembali bekerja.", UiAmberSoft, UiAmber)
              // The click lambda is remembered with only these five keys. It reads state holders
              // such as busy and sheet when it is invoked, not when it is built.
              BigButton("Selesai istirahat", UiGreen, true, busy.value, remember(context, permissionLauncher, scope, api, session) {
                {
                  runWithGps(
                    scope, context, snackbar, busy, sheet, api, session, loading, home, humanErrorSaved, selectedShift, profileData, error, permissionLauncher, pendingAfterPermission, breakEndGpsAction(api)
                  )
                }
              })
            } else {
              // The note explains why the start button below gets breakAvailable (false) as its
              // third argument.
              if (!breakAvailable) {
                InfoNote("Kuota istirahat hari ini sudah terpakai.")
              }
              BigButton("Mulai istirahat", BluePrimary, breakAvailable, busy.value, remember(context, permissionLauncher, scope, api, session) {
                {
                  runWithGps(
                    scope, context, snackbar, busy, sheet, api, session, loading, home, humanErrorSaved, selectedShift, profileData, error, permissionLauncher, pendingAfterPermission, breakStartGpsAction(api)
                  )
                }
              })
            }
          }
          HomeSheet.PERMISSION -> {
            SheetHeader(Icons.Default.ExitToApp, UiAmber, UiAmberSoft, "Izin keluar",
              if (onPermission) "Anda sedang izin keluar" else "Waktu di luar tidak dihitung sebagai jam kerja")
            // permissionMinutes arrives as text. A non-numeric or empty value becomes 0 through
            // toIntOrNull, so "0", "" and "abc" hide the note and "15" shows it.
            if ((permissionMinutes.toIntOrNull() ?: 0) > 0) {
              InfoNote("Total izin keluar hari ini: $permissionMinutes menit.")
            }
            // As with breaks, an active permission shows only the return action, and the reason
            // field appears only when no permission is running.
            if (onPermission) {
              InfoNote("Ketuk kembali setelah tiba lagi di lokasi kerja.", UiAmberSoft, UiAmber)
              BigButton("Saya sudah kembali", UiGreen, true, busy.value, remember(context, permissionLauncher, scope, api, session) {
                {
                  runWithGps(
                    scope, context, snackbar, busy, sheet, api, session, loading, home, humanErrorSaved, selectedShift, profileData, error, permissionLauncher, pendingAfterPermission, permissionReturnGpsAction(api)
                  )
                }
              })
            } else {
              // The onValueChange lambda uses take(500), so the stored reason never exceeds 500
              // characters. Because of that cap, the 500 upper bound in the button check below
              // cannot be exceeded.
              OutlinedTextField(
                value = permissionReason.value,
                onValueChange = remember {
                  { value: String -> permissionReason.value = value.take(500) }
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Alasan izin keluar") },
                placeholder = { Text("Tulis alasan izin keluar") },
                supportingText = { Text("Minimal 10 karakter") },
                // Only flagged once the user has started typing.
                isError = permissionReason.value.isNotBlank() && permissionReason.value.trim().length < 10,
                minLines = 2,
                shape = RoundedCornerShape(12.dp),
              )
              // The condition counts trimmed characters. A reason of "  izin ke bank  " trims to
              // 12 and qualifies, while "   sakit   " trims to 5 and does not.
              BigButton("Mulai izin keluar", UiAmber, permissionReason.value.trim().length in 10..500, busy.value, remember(context, permissionLauncher, scope, api, session) {
                {
                  // permissionReason is passed as the holder itself, not its text, so the action
                  // sees whatever the field holds when it runs.
                  runWithGps(
                    scope, context, snackbar, busy, sheet, api, session, loading, home, humanErrorSaved, selectedShift, profileData, error, permissionLauncher, pendingAfterPermission, permissionGpsAction(api, permissionReason)
                  )
                }
              })
            }
          }
          HomeSheet.EARLY -> {
            SheetHeader(Icons.Default.AccessTime, UiRed, UiRedSoft, "Pulang awal",
              "Pulang sebelum jam shift selesai")
            // The picker's callback stores the value unchanged. Unlike the permission field,
            // nothing here caps the length, so the 500 upper bound below is a real limit.
            EarlyReasonPicker(earlyReason.value, remember {
              { value: String -> earlyReason.value = value }
            })
            // The early-leave reason must trim to between 10 and 500 characters. A trimmed reason
            // of 501 characters produces false. selectedShift goes to the action as a holder
            // alongside the reason.
            BigButton("Kirim pulang awal", UiRed, earlyReason.value.trim().length in 10..500, busy.value, remember(context, permissionLauncher, scope, api, session) {
              {
                runWithGps(
                  scope, context, snackbar, busy, sheet, api, session, loading, home, humanErrorSaved, selectedShift, profileData, error, permissionLauncher, pendingAfterPermission, earlyGpsAction(api, selectedShift, earlyReason)
                )
              }
            })
          }
          // Header precedence: overtimeRunning wins, then a non-null startedAt means finished, and
          // otherwise the prompt to fill a reason is shown. The body below branches on startedAt
          // and endedAt, not on overtimeRunning.
          HomeSheet.OVERTIME -> {
            SheetHeader(Icons.Default.Work, Color(0xFF4F46E5), Color(0xFFE0E7FF), "Lembur",
              if (overtimeRunning) "Lembur sedang berjalan" else if (overtime.startedAt != null) "Lembur hari ini selesai" else "Isi alasan lalu mulai lembur")
            // A null startedAt means no overtime has started today, so only the reason form and
            // the start button appear.
            if (overtime.startedAt == null) {
              OutlinedTextField(
                value = overtimeReason.value,
                onValueChange = remember {
                  { value: String -> overtimeReason.value = value }
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Alasan lembur") },
                minLines = 2,
                shape = RoundedCornerShape(12.dp),
              )
              // Overtime needs only 5 trimmed characters, and the field applies no length cap.
              // "rapat" qualifies; " oke " trims to 3 and does not.
              BigButton("Mulai lembur", BluePrimary, overtimeReason.value.trim().length >= 5, busy.value, remember(context, permissionLauncher, scope, api, session) {
                {
                  runWithGps(
                    scope, context, snackbar, busy, sheet, api, session, loading, home, humanErrorSaved, selectedShift, profileData, error, permissionLauncher, pendingAfterPermission, overtimeGpsAction(api, overtimeReason)
                  )
                }
              })
            } else {
              // startedAt set and endedAt null means overtime is in progress, so the end action is
              // offered. With both set, only the summary is shown.
              if (overtime.endedAt == null) {
                // A null reason prints as "-". minutes is concatenated as-is into the text.
                InfoNote("Alasan: " + (overtime.reason ?: "-") + ". Durasi: " + overtime.minutes + " menit.")
                BigButton("Selesai lembur", UiRed, true, busy.value, remember(context, permissionLauncher, scope, api, session) {
                  {
                    runWithGps(
                      scope, context, snackbar, busy, sheet, api, session, loading, home, humanErrorSaved, selectedShift, profileData, error, permissionLauncher, pendingAfterPermission, overtimeEndGpsAction(api)
                    )
                  }
                })
              } else {
                InfoNote("Total lembur: " + overtime.minutes + " menit. Alasan: " + (overtime.reason ?: "-") + ".", UiGreenSoft, UiGreen)
              }
            }
          }
          HomeSheet.HUMAN_ERROR -> {
            SheetHeader(Icons.Default.ReportProblem, UiAmber, UiAmberSoft, "Human error",
              "Catat kesalahan operasional")
            OutlinedTextField(
              value = humanErrorDescription.value,
              onValueChange = remember {
                { value: String -> humanErrorDescription.value = value }
              },
              modifier = Modifier.fillMaxWidth(),
              label = { Text("Uraian kesalahan") },
              placeholder = { Text("Jelaskan kesalahan yang terjadi") },
              minLines = 2,
              shape = RoundedCornerShape(12.dp),
            )
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
              // The quantity field keeps only digits, so pasting "3 pcs" stores "3". Signs and
              // decimal points are dropped.
              OutlinedTextField(
                value = humanErrorQty.value,
                onValueChange = remember {
                  { value: String -> humanErrorQty.value = value.filter(Char::isDigit) }
                },
                modifier = Modifier.weight(1f),
                label = { Text("Jumlah") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
                shape = RoundedCornerShape(12.dp),
              )
              OutlinedTextField(
                value = humanErrorUnit.value,
                onValueChange = remember {
                  { value: String -> humanErrorUnit.value = value }
                },
                modifier = Modifier.weight(1f),
                label = { Text("Satuan") },
                placeholder = { Text("pcs") },
                singleLine = true,
                shape = RoundedCornerShape(12.dp),
              )
            }
            // The nominal field keeps only digits too, so "Rp 15.000" is stored as "15000".
            OutlinedTextField(
              value = humanErrorNominal.value,
              onValueChange = remember {
                { value: String -> humanErrorNominal.value = value.filter(Char::isDigit) }
              },
              modifier = Modifier.fillMaxWidth(),
              label = { Text("Nominal (Rp)") },
              keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
              singleLine = true,
              shape = RoundedCornerShape(12.dp),
            )
            // Quantity must parse as a positive Int. "0" fails, and a digit string longer than Int
            // can hold, such as "99999999999", parses to null, then 0, and fails. The nominal
            // defaults to -1 when it does not parse, so an empty field fails while "0" passes.
            BigButton("Simpan human error", UiAmber, humanErrorDescription.value.isNotBlank() && (humanErrorQty.value.toIntOrNull() ?: 0) > 0 && humanErrorUnit.value.isNotBlank() && (humanErrorNominal.value.toLongOrNull() ?: -1L) >= 0L, busy.value, remember(scope, api, context, session) {
              {
                // Built at click time from trimmed fields. Description "Salah potong", quantity
                // "3", unit "pcs" and nominal "15000" give "Uraian: Salah potong | Jumlah: 3 pcs |
                // Nominal: Rp15000".
                val report = "Uraian: " + humanErrorDescription.value.trim() + " | Jumlah: " + humanErrorQty.value.trim() + " " + humanErrorUnit.value.trim() + " | Nominal: Rp" + humanErrorNominal.value.trim()
                // The trailing lambda clears the four form fields. When it runs is decided by
                // saveOperationalNote. humanErrorSaved is passed here and again by the machine
                // form, so both note types share that holder.
                saveOperationalNote(
                  scope, api, snackbar, busy, humanErrorSaved, sheet, context, session, loading, home, selectedShift, profileData, error, "HUMAN ERROR", report
                ) {
                  humanErrorDescription.value = ""
                  humanErrorQty.value = ""
                  humanErrorUnit.value = ""
                  humanErrorNominal.value = ""
                }
              }
            })
          }
          HomeSheet.MACHINE_ERROR -> {
            SheetHeader(Icons.Default.Build, BlueSecondary, Color(0xFFE0F2FE), "Mesin error",
              "Catat gangguan mesin dan penanganannya")
            OutlinedTextField(
              value = machineName.value,
              onValueChange = remember {
                { value: String -> machineName.value = value }
              },
              modifier = Modifier.fillMaxWidth(),
              label = { Text("Nama mesin") },
              placeholder = { Text("Nama atau kode mesin") },
              singleLine = true,
              shape = RoundedCornerShape(12.dp),
            )
            OutlinedTextField(
              value = machineProblem.value,
              onValueChange = remember {
                { value: String -> machineProblem.value = value }
              },
              modifier = Modifier.fillMaxWidth(),
              label = { Text("Gangguan") },
              minLines = 2,
              shape = RoundedCornerShape(12.dp),
            )
            OutlinedTextField(
              value = machineAction.value,
              onValueChange = remember {
                { value: String -> machineAction.value = value }
              },
              modifier = Modifier.fillMaxWidth(),
              label = { Text("Penanganan") },
              minLines = 2,
              shape = RoundedCornerShape(12.dp),
            )
            // All three machine fields must contain non-whitespace text. The report joins their
            // trimmed values with " | " under fixed labels, and it is saved with the category
            // "MESIN ERROR".
            BigButton("Simpan mesin error", BlueSecondary, machineName.value.isNotBlank() && machineProblem.value.isNotBlank() && machineAction.value.isNotBlank(), busy.value, remember(scope, api, context, session) {
              {
                val report = "Mesin: " + machineName.value.trim() + " | Gangguan: " + machineProblem.value.trim() + " | Penanganan: " + machineAction.value.trim()
                // The same saving path as the human-error note, with a different category label
                // and a trailing lambda that clears only the three machine fields.
                saveOperationalNote(
                  scope, api, snackbar, busy, humanErrorSaved, sheet, context, session, loading, home, selectedShift, profileData, error, "MESIN ERROR", report
                ) {
                  machineName.value = ""
                  machineProblem.value = ""
                  machineAction.value = ""
                }
              }
            })
          }
          else -> {
          }
        }
        // The sheet stays open while a request is still running.
        TextButton(remember {
          {
            // Setting sheet to null is the only dismissal this content performs. Form fields are
            // left untouched, so reopening the same sheet shows the earlier text.
            if (!busy.value) {
              sheet.value = null
            }
          }
        }, Modifier.fillMaxWidth()) {
          Text("Tutup")
        }
      }
    }
  }
