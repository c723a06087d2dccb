/*
 * Draws the three-step sick or leave request form: pick a type, set a duration, write a reason.
 * The caller owns every MutableState and passes in requestedDays, startDate, endDate and
 * formValid, which are derived values. This composable only writes user input back into those
 * states, and the caller's next recomposition brings fresh derived values. The date picker and the
 * sending step are not drawn here. This code only flips showDatePicker or showConfirmation to
 * true.
 */
package id.ac.ralverio.absensi.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarToday
import androidx.compose.material.icons.filled.EventNote
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/**
 * requestedDays, startDate, endDate and formValid are read-only inputs, so changing how they are
 * computed has to happen in the caller. Each MutableState parameter is shared with the caller, and
 * writing to it recomposes both sides.
 */
@Composable
internal fun LeaveScreenForm(
    today: LocalDate,
    dateFormat: DateTimeFormatter,
    requestedDays: Int,
    startDate: LocalDate,
    formValid: Boolean,
    leaveTypeState: MutableState<String>,
    showDatePickerState: MutableState<Boolean>,
    cutiStartDateState: MutableState<LocalDate>,
    daysInputState: MutableState<String>,
    endDate: LocalDate,
    leaveReasonState: MutableState<String>,
    sendingLeaveState: MutableState<Boolean>,
    showConfirmationState: MutableState<Boolean>
) {
    // Delegating to the passed states makes each assignment below update the caller's state
    // directly, with no extra callbacks.
    var leaveType by leaveTypeState
    var showDatePicker by showDatePickerState
    var daysInput by daysInputState
    var leaveReason by leaveReasonState
    // Declared as val because this form only reads the sending flag to pass it to the submit
    // button; something outside this function sets it.
    val sendingLeave by sendingLeaveState
    var showConfirmation by showConfirmationState
    Column(
        modifier = Modifier.padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(BlueContainer),
                contentAlignment = Alignment.Center
            ) {
                Icon(Icons.Default.EventNote, null, tint = BluePrimary)
            }
            Spacer(Modifier.width(10.dp))
            Column {
                Text("Pengajuan Sakit atau Cuti", color = UiText, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                Text("Isi tiga langkah berikut.", color = UiMuted, fontSize = 12.sp)
            }
        }
        Text("1. Pilih jenis pengajuan", fontWeight = FontWeight.SemiBold, color = UiText)
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            // These literal strings are the exact values stored in leaveType. If leaveType holds
            // any other value, no card is highlighted.
            listOf("sakit", "cuti").forEach { option ->
                val selected = leaveType == option
                val color = if (selected) BluePrimary else UiMuted
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(14.dp))
                        .background(if (selected) BlueContainer else Color.White)
                        .border(1.5.dp, if (selected) BluePrimary else AppOutline, RoundedCornerShape(14.dp))
                        .clickable { leaveType = option }
                        .padding(14.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(5.dp)
                ) {
                    Icon(
                        if (option == "sakit") Icons.Default.Info else Icons.Default.CalendarToday,
                        contentDescription = null,
                        tint = color,
                        modifier = Modifier.size(27.dp)
                    )
                    Text(if (option == "sakit") "Sakit" else "Cuti", color = color, fontWeight = FontWeight.Bold)
                    Text(if (option == "sakit") "Mulai hari ini" else "Pilih tanggal", color = UiMuted, fontSize = 11.sp, textAlign = TextAlign.Center)
                }
            }
        }

        Text("2. Tentukan durasi", fontWeight = FontWeight.SemiBold, color = UiText)
        // Only "cuti" gets a start-date button. Every other value, including "sakit", falls to the
        // note that fixes the start at today.
        if (leaveType == "cuti") {
            OutlinedButton(onClick = { showDatePicker = true }, modifier = Modifier.fillMaxWidth().height(50.dp), shape = RoundedCornerShape(12.dp)) {
                Icon(Icons.Default.CalendarToday, contentDescription = null, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(8.dp))
                // The button label reads cutiStartDateState directly, not the startDate parameter,
                // so it shows the raw picked date.
                Text(cutiStartDateState.value.format(dateFormat))
            }
        } else {
            InfoNote("Tanggal sakit otomatis dimulai hari ini (${today.format(dateFormat)}).", BlueContainer, BlueDark)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
            // Blank or non-numeric text counts as 1, and the result is never below 1. Traces: "5"
            // gives "4", "1" gives "1", and "" gives 0, which is raised back to "1". The button is
            // enabled only while the caller's requestedDays is above 1.
            OutlinedButton(
                onClick = { daysInput = ((daysInput.toIntOrNull() ?: 1) - 1).coerceAtLeast(1).toString() },
                modifier = Modifier.size(52.dp),
                shape = RoundedCornerShape(12.dp),
                enabled = requestedDays > 1
            ) { Text("−", fontSize = 22.sp, fontWeight = FontWeight.SemiBold) }
            // Keeps only digits and at most three of them, so typing "12a45" stores "124". The
            // field itself does not clamp to 365; only the +/− buttons enforce that bound. The
            // error outline depends solely on the caller mapping the text to requestedDays == 0.
            OutlinedTextField(
                value = daysInput,
                onValueChange = { value -> daysInput = value.filter(Char::isDigit).take(3) },
                modifier = Modifier.weight(1f),
                label = { Text("Durasi", fontWeight = FontWeight.SemiBold) },
                isError = requestedDays == 0,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
                shape = RoundedCornerShape(12.dp)
            )
            // Blank or non-numeric text counts as 0, so the first tap on an empty field gives "1".
            // At the top, "365" becomes 366 and is then capped back to "365". The button is
            // disabled once requestedDays reaches 365.
            OutlinedButton(
                onClick = { daysInput = ((daysInput.toIntOrNull() ?: 0) + 1).coerceAtMost(365).toString() },
                modifier = Modifier.size(52.dp),
                shape = RoundedCornerShape(12.dp),
                enabled = requestedDays < 365
            ) { Text("+", fontSize = 22.sp, fontWeight = FontWeight.SemiBold) }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            // Preset chips overwrite the text outright. A chip is highlighted only when the
            // caller's requestedDays equals it, so typing "7" by hand also lights the 7-day chip.
            listOf(1, 2, 3, 7).forEach { days ->
                val active = requestedDays == days
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(10.dp))
                        .background(if (active) BlueContainer else UiSurfaceAlt)
                        .clickable { daysInput = days.toString() }
                        .padding(vertical = 10.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text("$days hari", fontSize = 12.sp, color = if (active) BluePrimary else UiMuted, fontWeight = if (active) FontWeight.Bold else FontWeight.Medium)
                }
            }
        }
        // The summary needs both a positive day count and a start date not before today. The
        // checks run in this order: with requestedDays 0, the range hint shows whatever the date.
        // With requestedDays 3 and a start of yesterday, the past-date hint shows.
        if (requestedDays > 0 && startDate >= today) {
            Column(
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(BlueContainer).padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text("Ringkasan tanggal", fontWeight = FontWeight.Bold, color = BlueDark)
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                    Text("Mulai", color = BlueDark, fontSize = 13.sp)
                    Text(startDate.format(dateFormat), color = BlueDark, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                    Text("Selesai", color = BlueDark, fontSize = 13.sp)
                    Text(endDate.format(dateFormat), color = BlueDark, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                }
                // The count is inclusive. A start on the 10th with requestedDays 3 should pair
                // with an end on the 12th, but endDate comes from the caller, not from this line.
                Text("$requestedDays hari kalender (termasuk hari mulai dan selesai).", color = BlueDark, fontSize = 12.sp)
            }
        } else if (requestedDays == 0) {
            InfoNote("Masukkan jumlah hari antara 1–365.", UiAmberSoft, UiAmber)
        } else {
            // This branch is reached whenever requestedDays is not 0 and the summary condition
            // failed.
            InfoNote("Tanggal mulai tidak boleh sebelum hari ini.", UiAmberSoft, UiAmber)
        }

        Text("3. Tulis keterangan", fontWeight = FontWeight.SemiBold, color = UiText)
        // Input is cut at 500 characters. The error shows only once something is typed and its
        // trimmed length is under 5. An empty field stays neutral, while "  ab  " (trimmed length
        // 2) is flagged.
        OutlinedTextField(
            value = leaveReason,
            onValueChange = { leaveReason = it.take(500) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(if (leaveType == "sakit") "Keterangan sakit" else "Alasan cuti", fontWeight = FontWeight.SemiBold) },
            placeholder = { Text(if (leaveType == "sakit") "Jelaskan gejala dan keterangan dokter jika ada" else "Jelaskan keperluan cuti") },
            supportingText = { Text("Minimal 5 karakter") },
            isError = leaveReason.isNotEmpty() && leaveReason.trim().length < 5,
            minLines = 3,
            shape = RoundedCornerShape(12.dp)
        )
        // formValid and sendingLeave go straight to BigButton. The click lambda only sets
        // showConfirmation, so nothing is submitted from this function.
        BigButton("Periksa dan kirim pengajuan", BluePrimary, formValid, sendingLeave) { showConfirmation = true }
        Text(
            "Pengajuan tidak otomatis disetujui. Admin akan memeriksanya.",
            color = UiMuted,
            fontSize = 12.sp,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth()
        )
    }
}
