/*
 * Renders one incoming shift-swap request as a card: requester name with a fixed "Butuh respons"
 * badge, the work date, both shifts, the reason, and a reject/approve button pair. Both state
 * holders come from the caller. The item reads busy and writes pendingAction, so whatever holds
 * that state sees the chosen decision and its confirmation texts.
 */
package id.ac.ralverio.absensi.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import id.ac.ralverio.absensi.data.SwapHistory

/**
 * Taking MutableState rather than plain values lets the item write pendingAction. Reading
 * busy.value during composition makes the buttons recompose when the flag flips.
 */
@Composable internal fun ShiftSwapRequestItem(request: SwapHistory, busy: MutableState<Boolean>, pendingAction: MutableState<SwapPendingAction?>) = Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(9.dp)) {
    // Weight 1f on the name fills the leftover width, pushing the badge to the row's right end.
    // Long names shrink into that space instead of displacing the badge.
    Row(verticalAlignment = Alignment.CenterVertically) { Icon(Icons.Default.SwapHoriz, null, tint = UiAmber); Spacer(Modifier.width(9.dp)); Text(request.requesterName, modifier = Modifier.weight(1f), color = UiText, fontWeight = FontWeight.Bold); StatusBadge("Butuh respons", UiAmberSoft, UiAmber) }
    Text(displaySwapDate(request.workDate), color = UiMuted, fontSize = 12.sp)
    // The requester's shift is shown first and the target shift second.
    Text("${request.requesterShift} ↔ ${request.targetShift}", color = BluePrimary, fontWeight = FontWeight.SemiBold)
    Text("Alasan: ${request.reason}", color = UiText, fontSize = 13.sp)
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        // Neither button acts here. Each only records the request's id and the decision ("reject" or
        // "approve") in pendingAction. Both stay disabled while busy.value is true.
        OutlinedButton({ pendingAction.value = SwapPendingAction(request.id, "respond", "reject", "Tolak tukar shift?", "Permintaan ${request.requesterName} untuk ${displaySwapDate(request.workDate)} akan ditolak.") }, Modifier.weight(1f), enabled = !busy.value, shape = RoundedCornerShape(12.dp)) { Text("Tolak") }
        // Both buttons pass the same request id and "respond", and differ only in the decision
        // string and dialog texts. Weight 1f on each splits the row evenly.
        Button({ pendingAction.value = SwapPendingAction(request.id, "respond", "approve", "Setujui tukar shift?", "Shift Anda dan ${request.requesterName} pada ${displaySwapDate(request.workDate)} akan ditukar.") }, Modifier.weight(1f), enabled = !busy.value, shape = RoundedCornerShape(12.dp), colors = ButtonDefaults.buttonColors(containerColor = BluePrimary)) { Text("Setujui") }
    }
}
