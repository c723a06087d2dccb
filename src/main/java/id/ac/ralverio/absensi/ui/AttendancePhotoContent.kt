/*
 * Draws the optional selfie section of an attendance form as a composable, with a header badge, a
 * 200 dp preview box and, once a photo exists, a retake button. The preview, its border colour,
 * its overlay badge and the retake button all depend only on photoFile.value. Both tap targets
 * pass the same permission launcher, camera launcher and pendingCameraFile to requestCamera. This
 * class reads the two states but never writes either, so the code that owns them must fill
 * photoFile before a preview can appear.
 */
package id.ac.ralverio.absensi.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddAPhoto
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import java.io.File

/**
 * Holds no state of its own: both MutableState holders and both launchers come from the caller, so
 * they last only as long as their owner keeps them.
 */
internal class AttendancePhotoContent(
    val context: Context,
    val cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    val cameraPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    val photoFile: MutableState<File?>,
    val pendingCameraFile: MutableState<File?>
) {
    /**
     * Declared as operator invoke, so a caller can draw an instance by calling it like a function,
     * for example content().
     */
    @Composable
    operator fun invoke() {
        Column(
                modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The 1f weight on the title takes all spare width, which pushes the Opsional badge to
            // the right edge.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                        "Foto selfie",
                        modifier = Modifier.weight(1f),
                        color = UiText,
                        fontWeight = FontWeight.Bold
                )
                StatusBadge("Opsional", UiSurfaceAlt, UiMuted)
            }

            // Photo preview + tap to open camera
            Box(
                    modifier = Modifier
                            .fillMaxWidth()
                            .height(200.dp)
                            .clip(RoundedCornerShape(16.dp))
                            .background(UiSurfaceAlt)
                            .border(
                                    2.dp,
                                    if (photoFile.value != null) UiGreen else BluePrimary.copy(alpha = 0.25f),
                                    RoundedCornerShape(16.dp)
                            )
                            .clickable { requestCamera(context, cameraPermissionLauncher, cameraLauncher, pendingCameraFile) },
                    contentAlignment = Alignment.Center
            ) {
                // Reading photoFile.value here, in the border colour and in the retake check makes
                // Compose redraw this section whenever that state changes.
                if (photoFile.value != null) {
                    // The File is passed straight to Coil as the model, and Crop fills the whole
                    // box. The clip applied earlier in the modifier chain trims the image to the
                    // rounded corners.
                    AsyncImage(
                            model = photoFile.value,
                            contentDescription = "Foto presensi",
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop
                    )
                    // Declared after the image inside the Box, so the ready badge is drawn on top
                    // of it in the top-right corner.
                    Box(modifier = Modifier.align(Alignment.TopEnd).padding(10.dp)) {
                        StatusBadge("Foto siap", UiGreenSoft, UiGreen)
                    }
                } else {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        // The content description is null because the text just below already says
                        // what tapping does.
                        Icon(
                                Icons.Default.AddAPhoto,
                                null,
                                modifier = Modifier.size(44.dp),
                                tint = BluePrimary
                        )
                        Spacer(Modifier.height(6.dp))
                        Text(
                                "Ketuk untuk mengambil foto",
                                color = UiMuted,
                                fontSize = 13.sp
                        )
                    }
                }
            }

            // Retake button when photo exists
            if (photoFile.value != null) {
                // Retaking uses the same request path as tapping the preview. This composable does
                // not clear photoFile first, so the old photo stays shown until something else
                // replaces it.
                OutlinedButton(
                        onClick = { requestCamera(context, cameraPermissionLauncher, cameraLauncher, pendingCameraFile) },
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(12.dp)
                ) {
                    // The icon has no description because the button text labels the action.
                    Icon(Icons.Default.AddAPhoto, null, modifier = Modifier.size(16.dp))
                    Spacer(Modifier.width(6.dp))
                    Text("Ganti Foto")
                }
            }
        }
    }
}
