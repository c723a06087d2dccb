package id.ac.ralverio.absensi.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.ac.ralverio.absensi.data.ScheduleToday
import java.time.Duration
import java.time.LocalTime
import java.time.format.DateTimeFormatter

// App colours: blue as the main colour, soft containers, dark text that reads easily.
internal val BluePrimary = Color(0xFF1D4ED8)
internal val BlueContainer = Color(0xFFDBEAFE)
internal val BlueSecondary = Color(0xFF0284C7)
internal val BlueDark = Color(0xFF1E3A8A)
internal val UiText = Color(0xFF0F172A)
internal val UiMuted = Color(0xFF64748B)
internal val UiGreen = Color(0xFF15803D)
internal val UiGreenSoft = Color(0xFFDCFCE7)
internal val UiAmber = Color(0xFFB45309)
internal val UiAmberSoft = Color(0xFFFEF3C7)
internal val UiRed = Color(0xFFB91C1C)
internal val UiRedSoft = Color(0xFFFEE2E2)
internal val UiSurfaceAlt = Color(0xFFF1F5F9)
internal val AppOutline = Color(0xFFE2E8F0)

@Composable
internal fun StatusBadge(text: String, background: Color, content: Color) =
    Text(text, Modifier.clip(RoundedCornerShape(50)).background(background).padding(horizontal = 10.dp, vertical = 4.dp),
        color = content, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)

@Composable
internal fun InfoNote(text: String, softColor: Color = BlueContainer, textColor: Color = BlueDark) =
    Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(softColor).padding(12.dp), verticalAlignment = Alignment.Top) {
        Icon(Icons.Default.Info, null, Modifier.size(18.dp), tint = textColor)
        Spacer(Modifier.width(8.dp))
        Text(text, color = textColor, fontSize = 13.sp)
    }

@Composable
internal fun BigButton(text: String, color: Color, enabled: Boolean, busy: Boolean, onClick: () -> Unit) =
    Button(onClick, Modifier.fillMaxWidth().height(50.dp), enabled = enabled && !busy, shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.buttonColors(containerColor = color)) {
        if (busy) {
            CircularProgressIndicator(Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
            Spacer(Modifier.width(10.dp))
        }
        Text(text, fontWeight = FontWeight.Bold)
    }

@Composable
internal fun SheetHeader(icon: ImageVector, tint: Color, soft: Color, title: String, subtitle: String) =
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(46.dp).clip(CircleShape).background(soft), contentAlignment = Alignment.Center) { Icon(icon, null, tint = tint) }
        Spacer(Modifier.width(12.dp))
        Column {
            Text(title, color = UiText, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Text(subtitle, color = UiMuted, fontSize = 13.sp)
        }
    }

@Composable
internal fun SectionTitle(text: String) = Text(text, color = UiText, fontSize = 16.sp, fontWeight = FontWeight.Bold)

// Two columns of plain Rows (not a lazy grid), because this grid sits inside a LazyColumn item.
@Composable
internal fun TileGrid(tiles: List<TileSpec>) = Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
    tiles.chunked(2).forEach { pair ->
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            pair.forEach { t ->
                Surface(t.onClick, Modifier.weight(1f).alpha(if (t.enabled) 1f else 0.5f), enabled = t.enabled, shape = RoundedCornerShape(16.dp),
                    color = if (t.active) t.soft else Color.White, border = BorderStroke(1.dp, if (t.active) t.tint else AppOutline)) {
                    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Box(Modifier.size(38.dp).clip(RoundedCornerShape(12.dp)).background(t.soft), contentAlignment = Alignment.Center) { Icon(t.icon, null, tint = t.tint) }
                        Text(t.title, color = UiText, fontWeight = FontWeight.Bold, fontSize = 14.sp)
                        Text(t.caption, color = UiMuted, fontSize = 12.sp)
                    }
                }
            }
            if (pair.size == 1) Spacer(Modifier.weight(1f))
        }
    }
}

@Composable
internal fun ModernCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) =
    Card(modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp), colors = CardDefaults.cardColors(containerColor = Color.White),
        border = BorderStroke(1.dp, AppOutline), content = content)

@Composable
internal fun Field(label: String, value: String, multiline: Boolean = false, onChange: (String) -> Unit) =
    OutlinedTextField(value, onChange, Modifier.fillMaxWidth().padding(bottom = 8.dp), label = { Text(label) },
        singleLine = !multiline, minLines = if (multiline) 3 else 1, shape = RoundedCornerShape(12.dp))

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun SimpleDropdown(label: String, value: String, options: List<String>, onChange: (String) -> Unit) {
    var open by remember { mutableStateOf(false) }
    ExposedDropdownMenuBox(open, { open = it }, Modifier.fillMaxWidth().padding(bottom = 8.dp)) {
        OutlinedTextField(value, {}, Modifier.fillMaxWidth().menuAnchor(MenuAnchorType.PrimaryNotEditable), readOnly = true,
            label = { Text(label) }, trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(open) }, shape = RoundedCornerShape(12.dp))
        ExposedDropdownMenu(open, { open = false }) {
            options.forEach { option -> DropdownMenuItem({ Text(option.ifEmpty { "-" }) }, { onChange(option); open = false }) }
        }
    }
}

@Composable
internal fun PunchButton(punch: Punch, enabled: Boolean, onAction: () -> Unit) {
    val brush = if (!enabled) SolidColor(AppOutline) else if (punch.colors.size > 1) Brush.linearGradient(punch.colors) else SolidColor(punch.colors.firstOrNull() ?: BluePrimary)
    Box(Modifier.size(150.dp).clip(CircleShape).background(brush).clickable(enabled) { onAction() }, contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            val fg = if (enabled) Color.White else UiMuted
            Icon(punch.icon, null, Modifier.size(44.dp), tint = fg)
            Text(punch.title, color = fg, fontWeight = FontWeight.Bold, fontSize = 16.sp)
            Text(punch.sub, color = fg, fontSize = 11.sp, textAlign = TextAlign.Center)
        }
    }
    Spacer(Modifier.height(10.dp))
}

@Composable
internal fun InfoColumn(label: String, value: String, modifier: Modifier = Modifier) =
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value, color = UiText, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Text(label, color = UiMuted, fontSize = 12.sp)
    }

@Composable
internal fun InfoLine(icon: ImageVector, label: String, value: String) =
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, null, Modifier.size(20.dp), tint = BluePrimary)
        Spacer(Modifier.width(10.dp))
        Column {
            Text(label, color = UiMuted, fontSize = 11.sp)
            Text(value, color = UiText, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        }
    }

private val earlyReasons = listOf("Sakit saat bekerja", "Urusan keluarga mendesak", "Diminta pulang oleh atasan")

// Common reasons to pick from, plus free text that can be edited.
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun EarlyReasonPicker(value: String, onChange: (String) -> Unit) = Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        earlyReasons.forEach { r -> FilterChip(value == r, { onChange(r) }, { Text(r) }) }
    }
    OutlinedTextField(value, onChange, Modifier.fillMaxWidth(), label = { Text("Alasan pulang awal") },
        supportingText = { Text("Minimal 10 karakter") }, minLines = 2, shape = RoundedCornerShape(12.dp))
}

/** "HH:mm" or "HH:mm:ss"; null when unreadable. */
internal fun parseClock(text: String?): LocalTime? = text?.trim()?.let { runCatching { LocalTime.parse(it) }.getOrNull() }

internal fun timeLabel(time: LocalTime): String = time.format(DateTimeFormatter.ofPattern("HH:mm"))

/** Duration from start to end; an end before the start counts as past midnight. */
internal fun durationLabel(start: LocalTime?, end: LocalTime): String {
    if (start == null) return "--:--"
    val minutes = Duration.between(start, end).toMinutes().let { if (it < 0) it + 24 * 60 else it }
    return "${minutes / 60}j ${minutes % 60}m"
}

/** Today's schedule when there is one, otherwise the daily shifts the app offers. */
internal fun dailyShifts(schedule: ScheduleToday?): List<DailyShift> {
    val start = parseClock(schedule?.startTime)
    val end = parseClock(schedule?.endTime)
    if (schedule != null && start != null && end != null)
        return listOf(DailyShift(schedule.shift, schedule.shift.lowercase().replaceFirstChar { it.uppercase() }, start, end))
    return listOf(
        DailyShift("PAGI", "Pagi", LocalTime.of(7, 0), LocalTime.of(15, 0)),
        DailyShift("SIANG", "Siang", LocalTime.of(15, 0), LocalTime.of(23, 0)),
        DailyShift("MALAM", "Malam", LocalTime.of(23, 0), LocalTime.of(7, 0)),
    )
}
