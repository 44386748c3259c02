package com.example

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import com.example.ui.theme.alertRed
import com.example.ui.theme.polishBg
import com.example.ui.theme.polishBrandBlue
import com.example.ui.theme.polishTextDark

// CameraScreen composable: the permission and consent state, the permission
// launcher, and the layout of the consent dialog, camera preview, finder overlay,
// GPS status card and capture button.
class CameraCaptureActivity : ComponentActivity() {

    @Composable
    fun CameraScreen() {
        // Both values are captured here because the permission callback, the effect and the click
        // handlers run outside composition and cannot read composition locals.
        val context = LocalContext.current
        val lifecycleOwner = LocalLifecycleOwner.current

        // Permission states
        val isCameraGranted = remember {
            // The permission is read once, when this state is first remembered. Later changes
            // reach it only through the state object that the launcher callback passes to
            // onPermissionResult; a recomposition does not re-check it.
            mutableStateOf(
                ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
                    PackageManager.PERMISSION_GRANTED
            )
        }

        // Same one-time read as the camera flag. A grant of coarse location alone leaves this
        // false.
        val isLocationGranted = remember {
            mutableStateOf(
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED
            )
        }

        // Consent dialog visibility state
        val showConsentDialog = remember {
            // The dialog starts hidden only when consent was stored earlier. Otherwise it stays up
            // until a handler sets this state to false.
            mutableStateOf(!ConsentManager.hasGivenConsent(context))
        }

        // Both checkboxes start ticked when consent is already stored, and unticked otherwise.
        val consentCameraAccepted = remember { mutableStateOf(ConsentManager.hasGivenConsent(context)) }
        val consentLocationAccepted = remember { mutableStateOf(ConsentManager.hasGivenConsent(context)) }

        // UI feedback models
        val isCapturing = remember { mutableStateOf(false) }
        // This text is only visible inside the processing overlay, which appears while a capture
        // is running.
        val infoText = remember { mutableStateOf("Initialisation de Comoptisign Proof...") }
        
        // GPS coordinate states with default values
        val detectedLat = remember { mutableStateOf(48.8955) }
        val detectedLng = remember { mutableStateOf(2.3168) }
        // A value of -1 means no accuracy has been reported yet. The 20 m warning tests for > 20f,
        // so this value never triggers it.
        val detectedAccuracy = remember { mutableStateOf(-1f) }
        val isGPSActive = remember { mutableStateOf(false) }

        // Permission request launcher
        val permissionLauncher = rememberLauncherForActivityResult(
            contract = ActivityResultContracts.RequestMultiplePermissions()
        ) { result ->
            onPermissionResult(context, isCameraGranted, isLocationGranted, detectedLat, detectedLng, detectedAccuracy, isGPSActive, result)
        }

        // Re-runs whenever the consent dialog visibility changes
        LaunchedEffect(showConsentDialog.value) {
            // LaunchedEffect keys on the dialog's visibility. Each change cancels the running
            // cameraScreenEffect coroutine and starts a new one, so the effect runs again once the
            // dialog closes.
            cameraScreenEffect(
                permissionLauncher,
                this@CameraCaptureActivity,
                showConsentDialog,
                isCameraGranted,
                isLocationGranted,
                detectedLat,
                detectedLng,
                detectedAccuracy,
                isGPSActive
            )
        }

        // Children are drawn in order, so the preview or permission screen sits at the bottom and
        // the finder, close button, GPS card, shutter bar and processing overlay are drawn over
        // it. The status-bar inset applies to every child, the preview included.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black)
                .windowInsetsPadding(WindowInsets.statusBars),
            contentAlignment = Alignment.TopStart
        ) {
            // 0. RGPD Consent Dialog
            if (showConsentDialog.value) {
                // Dismissing the dialog by tapping outside or pressing back goes through
                // onConsentDialogDismissed, not through the confirm path, so this alone never
                // marks consent as given.
                AlertDialog(
                    onDismissRequest = { onConsentDialogDismissed(context, this@CameraCaptureActivity) },
                    confirmButton = {
                        consentConfirmButton(context, consentCameraAccepted, consentLocationAccepted, showConsentDialog)
                    },
                    dismissButton = { consentDismissButton(context, this@CameraCaptureActivity) },
                    title = { consentDialogTitle() },
                    text = { consentDialogText(consentCameraAccepted, consentLocationAccepted) },
                    containerColor = Color.White
                )
            }

            // 1. Live Camera Preview
            if (isCameraGranted.value) {
                // The factory runs only when this AndroidView enters composition. Recompositions
                // reuse the same view, so previewContent is not called again while the camera
                // stays granted.
                AndroidView(
                    factory = { ctx ->
                        previewContent(this@CameraCaptureActivity, lifecycleOwner, ctx)
                    },
                    modifier = Modifier.fillMaxSize()
                )
            } else {
                // If not granted, render Polish Premium Permission screen layout
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(24.dp)
                        .background(polishBg),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Padding is applied before the background, so the 24 dp margin around the
                    // permission screen shows the black root behind it.
                    Box(
                        modifier = Modifier
                            .size(72.dp)
                            .background(polishBrandBlue.copy(alpha = 0.1f), CircleShape),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            imageVector = Icons.Default.Close,
                            contentDescription = "No Permission",
                            modifier = Modifier.size(36.dp),
                            tint = alertRed
                        )
                    }
                    Spacer(modifier = Modifier.height(24.dp))
                    Text(
                        text = "Autorisations Requises",
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.Bold,
                        color = polishTextDark
                    )
                    Spacer(modifier = Modifier.height(10.dp))
                    Text(
                        text = "Pour certifier un acte de preuve en conformité eIDAS, Comoptisign Proof requiert l'accès exclusif à votre Caméra et votre position GPS fine locale.",
                        style = MaterialTheme.typography.bodyMedium,
                        color = Color(0xFF475569),
                        textAlign = TextAlign.Center,
                        lineHeight = 20.sp,
                        modifier = Modifier.padding(horizontal = 16.dp)
                    )
                    Spacer(modifier = Modifier.height(32.dp))
                    // The launcher is remembered across recompositions, so every tap reuses the
                    // same registration, and the result always arrives in onPermissionResult.
                    Button(
                        onClick = { onPermissionRequestClicked(permissionLauncher) },
                        modifier = Modifier.fillMaxWidth().height(48.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = polishBrandBlue),
                        shape = RoundedCornerShape(12.dp)
                    ) {
                        Text("Autoriser")
                    }
                }
            }

            // 2. Finder Corners Layer
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(32.dp),
                contentAlignment = Alignment.Center
            ) {
                // The frame is a square at 85% of the padded width. For example, a 400 dp wide
                // screen minus 2 × 32 dp padding leaves 336 dp, which gives a square of about
                // 285.6 dp.
                Box(
                    modifier = Modifier
                        .fillMaxWidth(0.85f)
                        .aspectRatio(1f)
                        .border(
                            width = 1.5.dp,
                            color = Color.White.copy(alpha = 0.6f),
                            shape = RoundedCornerShape(12.dp)
                        )
                ) {
                    // Corner targets
                    val cornerColor = Color(0xFF38BDF8)
                    // A 3 dp stroke on a 15 dp box, aligned to each corner of the frame, draws the
                    // corner marks on top of the thinner 1.5 dp outline.
                    val borderWidth = 3.dp
                    val cornerSize = 15.dp
                    
                    // Top-Left
                    Box(modifier = Modifier.size(cornerSize).align(Alignment.TopStart).border(borderWidth, cornerColor, RoundedCornerShape(topStart = 4.dp)))
                    // Top-Right
                    Box(modifier = Modifier.size(cornerSize).align(Alignment.TopEnd).border(borderWidth, cornerColor, RoundedCornerShape(topEnd = 4.dp)))
                    // Bottom-Left
                    Box(modifier = Modifier.size(cornerSize).align(Alignment.BottomStart).border(borderWidth, cornerColor, RoundedCornerShape(bottomStart = 4.dp)))
                    // Bottom-Right
                    Box(modifier = Modifier.size(cornerSize).align(Alignment.BottomEnd).border(borderWidth, cornerColor, RoundedCornerShape(bottomEnd = 4.dp)))
                }
            }

            // 3. Top bar cancellation button
            IconButton(
                onClick = { onBackClicked(this@CameraCaptureActivity) },
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(16.dp)
                    .size(48.dp)
                    .background(Color.Black.copy(alpha = 0.6f), CircleShape)
            ) {
                Icon(
                    imageVector = Icons.Default.Close,
                    contentDescription = "Fermer",
                    tint = Color.White
                )
            }

            // 4. GPS status card and accuracy warning
            Column(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = 16.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Card(
                    colors = CardDefaults.cardColors(containerColor = Color.Black.copy(alpha = 0.7f)),
                    shape = RoundedCornerShape(12.dp),
                    modifier = Modifier
                        .border(1.dp, Color.White.copy(alpha = 0.15f), RoundedCornerShape(12.dp))
                ) {
                    gpsOverlayContent(isGPSActive, detectedAccuracy, detectedLat, detectedLng)
                }

                // Warning shown when the resolved GPS accuracy is worse than 20 m
                if (isGPSActive.value && detectedAccuracy.value > 20f) {
                    // The spacer is only laid out together with the warning, so the status card
                    // has no trailing gap when there is no warning.
                    Spacer(modifier = Modifier.height(8.dp))
                    Card(
                        colors = CardDefaults.cardColors(containerColor = alertRed.copy(alpha = 0.85f)),
                        shape = RoundedCornerShape(8.dp),
                        modifier = Modifier.padding(horizontal = 16.dp)
                    ) {
                        gpsAccuracyWarningContent()
                    }
                }
            }

            // 5. Bottom instructions and shutter
            Column(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .background(Color.Black.copy(alpha = 0.8f))
                    .padding(horizontal = 24.dp, vertical = 24.dp)
                    .navigationBarsPadding(),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // These two lines sit above the shutter inside the dark bottom bar. The bar's
                // background is applied before its paddings, so it also extends under the
                // navigation bar.
                Text(
                    text = "VISEZ LE SUJET À CERTIFIER",
                    fontWeight = FontWeight.Black,
                    color = Color.White,
                    fontSize = 13.sp
                )
                Text(
                    text = "L'empreinte sémantique eIDAS du fichier inclut vos coordonnées géographiques et l'heure certifiée.",
                    fontSize = 10.sp,
                    textAlign = TextAlign.Center,
                    color = Color.Gray,
                    modifier = Modifier.padding(vertical = 6.dp)
                )

                Spacer(modifier = Modifier.height(12.dp))

                // Shutter action element
                Box(
                    modifier = Modifier
                        .size(80.dp)
                        .clip(CircleShape)
                        .background(Color.White.copy(alpha = 0.2f))
                        .testTag("capture_shutter_button")
                        .clickable(
                            enabled = !isCapturing.value,
                            onClick = { onCaptureClicked(
                                this@CameraCaptureActivity,
                                isCameraGranted,
                                isCapturing,
                                infoText,
                                context,
                                detectedLat,
                                detectedLng,
                                detectedAccuracy,
                                isGPSActive
                            ) }
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    // Inside orb
                    Box(modifier = Modifier.
                    size(60.dp)
                        .clip(CircleShape)
                        .background(if (isCapturing.value) Color.Gray else Color.White)) {
                        // While a capture runs, the camera icon is replaced by a spinner and the
                        // orb turns grey. This matches the disabled click target.
                        if (!isCapturing.value) {
                            Icon(
                                imageVector = Icons.Default.PhotoCamera,
                                contentDescription = "Capturer",
                                tint = Color.Black,
                                modifier = Modifier.size(30.dp).align(Alignment.Center)
                            )
                        } else {
                            CircularProgressIndicator(
                                color = Color.DarkGray,
                                modifier = Modifier.size(24.dp).align(Alignment.Center),
                                strokeWidth = 2.5.dp
                            )
                        }
                    }
                }
            }

            // 6. Processing overlay
            AnimatedVisibility(
                visible = isCapturing.value,
                enter = fadeIn(),
                exit = fadeOut()
            ) {
                // The overlay fades in and out with isCapturing and covers the whole screen. It is
                // added last, so it draws above the shutter.
                infoOverlayContent(infoText)
            }
        }
    }
}
