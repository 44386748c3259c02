/*
 * Runs a camera capture screen: it collects consent and runtime permissions, shows a CameraX
 * back-camera preview with live GPS status, and on the shutter takes a high-accuracy location fix
 * before saving a JPEG to the cache directory. The activity holds the CameraX provider, preview
 * view and ImageCapture in fields that setupCamera and bindCamera fill asynchronously, and that
 * onPause and onResume unbind and rebind. CameraScreen owns the remembered UI state and passes
 * those MutableState objects into plain methods that update them from permission, location and
 * capture callbacks. A capture can succeed only after bindCamera has set imageCapture.
 */
package com.example

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.GpsFixed
import androidx.compose.material.icons.filled.GpsNotFixed
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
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
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.example.ui.theme.MyApplicationTheme
import com.example.ui.theme.alertRed
import com.example.ui.theme.polishBg
import com.example.ui.theme.polishBrandBlue
import com.example.ui.theme.polishEmerald
import com.example.ui.theme.polishTextDark
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import java.io.File
import java.io.IOException
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Activity whose content is CameraScreen. The camera fields below are filled only after the
 * preview view has been created and the provider future has completed, so each of them may still
 * be null when a lifecycle callback runs.
 */
class CameraCaptureActivity : ComponentActivity() {

    private val TAG = "CameraCaptureActivity"
    /**
     * Assigned in onCreate from the Room DAO. It is public lateinit, so reading it before onCreate
     * has run throws UninitializedPropertyAccessException.
     */
    lateinit var repository: EvidenceRepository
    /**
     * Created in onCreate. Both location resolvers depend on it, so neither may be called before
     * onCreate.
     */
    private lateinit var fusedLocationClient: FusedLocationProviderClient

    /**
     * Set by setupCamera on the main executor once the provider future completes. Until then it is
     * null, so onPause and onResume leave the camera alone before the first preview has been
     * built.
     */
    private var cameraProvider: ProcessCameraProvider? = null
    /**
     * Replaced with a new ImageCapture on every bindCamera call. triggerImageCapture reads it at
     * shutter time and reports failure at once while it is still null.
     */
    private var imageCapture: ImageCapture? = null
    /**
     * Stored by createPreview so that onResume can rebind the camera to the same view after a
     * pause.
     */
    private var previewView: PreviewView? = null

    override fun onPause() {
        super.onPause()
        try {
            // Unbinding releases the camera while the activity is not in the foreground.
            // bindCamera in onResume then builds fresh use cases rather than reusing the released
            // ones.
            cameraProvider?.unbindAll()
            Log.d(TAG, "ProcessCameraProvider successfully unbound onPause() for instant release.")
        } catch (exc: Exception) {
            Log.e(TAG, "Failed to unbind camera onPause()", exc)
        }
    }

    override fun onResume() {
        super.onResume()
        // Both fields must be set, and that happens only after the preview factory has run and the
        // provider future has completed. On the very first resume they are still null, so
        // setupCamera does the initial binding instead. Here the activity itself is passed as the
        // lifecycle owner.
        cameraProvider?.let { provider ->
            previewView?.let { view ->
                bindCamera(provider, view, this)
                Log.d(TAG, "ProcessCameraProvider successfully rebound onResume() for instant recovery.")
            }
        }
    }

    override fun onDestroy() {
        // Dropping the provider and view references means a later onResume on this instance finds
        // nothing to rebind.
        super.onDestroy()
        cameraProvider = null
        previewView = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Because of edge-to-edge drawing, CameraScreen pads the root for the status bars and the
        // bottom panel for the navigation bars.
        enableEdgeToEdge()

        // Initialize Room Repository
        val db = AppDatabase.getDatabase(applicationContext)
        // The database is obtained with the application context, so the activity context itself is
        // not passed to it.
        repository = EvidenceRepository(db.evidenceDao())

        // Initialize GPS provider
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)

        // CameraScreen is an instance member, so its callbacks can call finish and the activity's
        // location and capture methods directly.
        setContent {
            MyApplicationTheme {
                CameraScreen()
            }
        }
    }

    // CameraScreen composable: the permission and consent state, the permission
    // launcher, and the layout of the consent dialog, camera preview, finder overlay,
    // GPS status card and capture button.

    @Composable
    fun CameraScreen() {
        val context = LocalContext.current
        // This composition lifecycle owner goes to createPreview for the first binding, while
        // onResume binds with the activity itself.
        val lifecycleOwner = LocalLifecycleOwner.current

        // Permission states
        val isCameraGranted = remember {
            // The permission is read once, when this state is first remembered. Later changes
            // reach it only through the state object that the launcher callback passes to
            // onPermissionsResult; a recomposition does not re-check it.
            mutableStateOf(
                ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
                    PackageManager.PERMISSION_GRANTED
            )
        }

        // Same one-time check, for fine location only. A coarse-only grant makes this true only
        // through onPermissionsResult.
        val isLocationGranted = remember {
            mutableStateOf(
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED
            )
        }

        // Consent dialog visibility state
        val showConsentDialog = remember {
            // The dialog starts visible exactly when ConsentManager reports no stored consent.
            // Accepting sets this to false, which re-keys the LaunchedEffect below.
            mutableStateOf(!ConsentManager.hasGivenConsent(context))
        }

        // Both checkboxes start checked when consent was stored earlier and unchecked otherwise,
        // so a first-time user must tick both before the accept button is enabled.
        val consentCameraAccepted = remember { mutableStateOf(ConsentManager.hasGivenConsent(context)) }
        val consentLocationAccepted = remember { mutableStateOf(ConsentManager.hasGivenConsent(context)) }

        // UI feedback models
        val isCapturing = remember { mutableStateOf(false) }
        // Read only by the processing overlay, which shows while isCapturing is true.
        // onCaptureClick overwrites it at each step of a capture.
        val infoText = remember { mutableStateOf("Initialisation de Comoptisign Proof...") }
        
        // GPS coordinate states with default values
        val detectedLat = remember { mutableStateOf(48.8955) }
        // Default coordinates used until a fix arrives. resolveLocation and
        // resolveCurrentHighAccuracyLocation hand back the same pair when permission or a location
        // is missing.
        val detectedLng = remember { mutableStateOf(2.3168) }
        // -1 marks an accuracy that was not measured, and the fallback paths report the same
        // value. Since -1 is not above 20, the weak-signal card and the amber icon stay hidden for
        // it.
        val detectedAccuracy = remember { mutableStateOf(-1f) }
        // Stays false until a location callback sets it. A fallback to the default coordinates
        // also sets it true, and the status row then shows the locked text with the default
        // coordinates and -1.0m.
        val isGPSActive = remember { mutableStateOf(false) }

        // Permission request launcher
        val permissionLauncher = rememberLauncherForActivityResult(
            contract = ActivityResultContracts.RequestMultiplePermissions()
        ) { result ->
            onPermissionsResult(context, isCameraGranted, isLocationGranted, detectedLat, detectedLng, detectedAccuracy, isGPSActive, result)
        }

        // Re-runs whenever the consent dialog visibility changes
        LaunchedEffect(showConsentDialog.value) {
            // LaunchedEffect keys on the dialog's visibility. Each change cancels the running
            // checkCameraScreenPermissions coroutine and starts a new one, so the effect runs again once the
            // dialog closes.
            checkCameraScreenPermissions(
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

        // Children are stacked in declaration order, so the finder, the buttons, the cards and the
        // processing overlay draw over the preview, and the overlay, declared last, covers
        // everything while a capture runs. The AlertDialog opens in its own window, so it shows
        // above all of them even though it is declared first.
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
                // consentRequiredToast, not through the confirm path, so this alone never
                // marks consent as given.
                AlertDialog(
                    onDismissRequest = { consentRequiredToast(context) },
                    confirmButton = {
                        AcceptConsentButton(context, consentCameraAccepted, consentLocationAccepted, showConsentDialog)
                    },
                    dismissButton = { DeclineConsentButton(context) },
                    title = { consentDialogTitle() },
                    text = { ConsentSection(consentCameraAccepted, consentLocationAccepted) },
                    containerColor = Color.White
                )
            }

            // 1. Live Camera Preview
            if (isCameraGranted.value) {
                // The factory runs only when this AndroidView enters composition. Recompositions
                // reuse the same view, so createPreview is not called again while the camera
                // stays granted.
                AndroidView(
                    factory = { ctx ->
                        createPreview(lifecycleOwner, ctx)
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
                    // This placeholder column takes the preview's place whenever isCameraGranted
                    // is false. The only way out of it, other than closing, is the permission
                    // request button below.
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
                    // same registration, and the result always arrives in onPermissionsResult.
                    Button(
                        onClick = { requestPermissions(permissionLauncher) },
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
                // Square target frame, 85% of the padded width with aspect ratio 1. On a screen
                // 360 dp wide, the 32 dp padding on each side leaves 296 dp, so the square is
                // about 251.6 dp per side.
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
                    // Each corner marker is a 15 dp box outlined with a 3 dp border and aligned to
                    // one corner of the square. Only the corner named in its RoundedCornerShape is
                    // rounded.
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
                onClick = { onCloseClick() },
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
                // The card holds gpsStatusRow, which is declared as an extension on ColumnScope
                // because the Card content lambda runs in that scope.
                Card(
                    colors = CardDefaults.cardColors(containerColor = Color.Black.copy(alpha = 0.7f)),
                    shape = RoundedCornerShape(12.dp),
                    modifier = Modifier
                        .border(1.dp, Color.White.copy(alpha = 0.15f), RoundedCornerShape(12.dp))
                ) {
                    gpsStatusRow(isGPSActive, detectedAccuracy, detectedLat, detectedLng)
                }

                // Warning shown when the resolved GPS accuracy is worse than 20 m
                if (isGPSActive.value && detectedAccuracy.value > 20f) {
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
                // navigationBarsPadding on this bottom panel keeps the shutter clear of the
                // navigation bar, which edge-to-edge drawing would otherwise overlap.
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
                            onClick = { onCaptureClick(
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
                        // While a capture runs, the icon is replaced by a spinner and the
                        // shutter's clickable is disabled. A second tap therefore cannot start
                        // another capture until setProcessing(false) runs or the activity
                        // finishes.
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
                // The overlay fills the root Box and is drawn last, so while it is visible it
                // covers the shutter. Its text follows infoText as onCaptureClick moves through
                // its steps.
                infoOverlayContent(infoText)
            }
        }
    }


    /**
     * Handles the RequestMultiplePermissions result map; a permission missing from the map keeps
     * its earlier value. For example, {CAMERA=true, FINE=false, COARSE=true} gives camera true and
     * location true through the coarse term. With the camera granted it starts a high-accuracy
     * fix, falling back to resolveLocation if that task fails. Without the camera it shows a toast
     * and finishes the activity.
     */
    private fun onPermissionsResult(
        context: Context,
        cameraPermissionGranted: MutableState<Boolean>,
        locationPermissionGranted: MutableState<Boolean>,
        currentLat: MutableState<Double>,
        currentLng: MutableState<Double>,
        gpsAccuracy: MutableState<Float>,
        isGpsResolved: MutableState<Boolean>,
        permissions: Map<String, Boolean>
    ) {
        cameraPermissionGranted.value = permissions[Manifest.permission.CAMERA] ?: cameraPermissionGranted.value
        // Fine location (or the previous state when absent) wins; otherwise fall back to coarse location.
        locationPermissionGranted.value = (permissions[Manifest.permission.ACCESS_FINE_LOCATION]
            ?: locationPermissionGranted.value)
            || (permissions[Manifest.permission.ACCESS_COARSE_LOCATION] ?: false)

        // One callback for every location outcome, so the fallback paths update the same four
        // states and also mark the fix as resolved.
        val onLocationResolved: (Double, Double, Float) -> Unit = { lat, lng, acc ->
            currentLat.value = lat
            currentLng.value = lng
            gpsAccuracy.value = acc
            isGpsResolved.value = true
        }

        // Both location lookups check ACCESS_FINE_LOCATION themselves. With only coarse location
        // granted, they deliver the default coordinates with accuracy -1.
        if (cameraPermissionGranted.value) {
            resolveCurrentHighAccuracyLocation(
                onLocationResolved = onLocationResolved,
                onFailure = { _ ->
                    resolveLocation(onLocationResolved)
                }
            )
        } else {
            Toast.makeText(context, "L'autorisation de l'appareil photo est requise pour Brightfield Capture.", Toast.LENGTH_LONG).show()
            finish()
        }
    }

    /**
     * The button is enabled only when both boxes are ticked, and onClick checks the current values
     * again before saving, passing true for both flags. Hiding the dialog afterwards re-keys the
     * LaunchedEffect in CameraScreen.
     */
    @Composable
    private fun AcceptConsentButton(
        context: Context,
        consentCamera: MutableState<Boolean>,
        consentLocation: MutableState<Boolean>,
        showConsentDialog: MutableState<Boolean>
    ) {
        Button(
            onClick = {
                if (consentCamera.value && consentLocation.value) {
                    ConsentManager.saveConsent(context, true, true)
                    showConsentDialog.value = false
                } else {
                    Toast.makeText(context, "Vous devez accepter l'ensemble des conditions pour continuer.", Toast.LENGTH_LONG).show()
                }
            },
            modifier = Modifier.testTag("accept_consent_button"),
            enabled = consentCamera.value && consentLocation.value,
            colors = ButtonDefaults.buttonColors(containerColor = polishBrandBlue)
        ) {
            Text("Accepter")
        }
    }

    /**
     * Declining shows a toast and finishes the activity without saving anything. The dialog
     * therefore appears again on the next start, as long as ConsentManager still reports no
     * consent.
     */
    @Composable
    private fun DeclineConsentButton(context: Context) {
        TextButton(
            onClick = {
                Toast.makeText(context, "L'application ne peut pas fonctionner sans votre consentement explicite.", Toast.LENGTH_LONG).show()
                finish()
            },
            modifier = Modifier.testTag("decline_consent_button")
        ) {
            Text("Refuser")
        }
    }

    /**
     * Used as the dialog's dismiss handler, so a tap outside the dialog or a back press also ends
     * the activity after the toast.
     */
    private fun consentRequiredToast(context: Context) {
        Toast.makeText(context, "Le consentement est obligatoire pour sceller des preuves.", Toast.LENGTH_LONG).show()
        finish()
    }


    // Consent options block of the camera screen: camera and location checkboxes with their explanatory texts.
    @Composable
    private fun ConsentSection(
        consentCameraState: MutableState<Boolean>,
        consentLocationState: MutableState<Boolean>
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "Pour certifier et sceller vos actes de preuve conformément au règlement eIDAS, Exemplia Certify requiert votre consentement explicite avant d'accéder aux capteurs :",
                color = Color(0xFF475569),
                style = MaterialTheme.typography.bodySmall
            )

            // Carte 1 : Caméra
            val camChecked = consentCameraState.value
            // The whole row is clickable and flips the state, while the Checkbox sets the state to
            // the value it reports. Both write consentCameraState, so the border color and the
            // checkmark follow either input on recomposition.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0xFFF8FAFC), RoundedCornerShape(8.dp))
                    .border(
                        1.dp,
                        if (camChecked) polishBrandBlue.copy(alpha = 0.5f) else Color(0xFFE2E8F0),
                        RoundedCornerShape(8.dp)
                    )
                    .clickable { consentCameraState.value = !consentCameraState.value }
                    .padding(10.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Checkbox(
                    checked = camChecked,
                    onCheckedChange = { consentCameraState.value = it },
                    modifier = Modifier.testTag("camera_consent_checkbox"),
                    colors = CheckboxDefaults.colors(checkedColor = polishBrandBlue)
                )
                Spacer(Modifier.width(8.dp))
                Column {
                    Text(
                        text = "Captation d'Image (CameraX)",
                        color = polishTextDark,
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.labelMedium
                    )
                    Text(
                        text = "Nécessaire pour le cliché légal de preuve.",
                        color = Color.Gray,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }

            // Carte 2 : Géolocalisation GPS
            val locChecked = consentLocationState.value
            // Same pattern as the camera row, bound to the location consent state and its own test
            // tag.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0xFFF8FAFC), RoundedCornerShape(8.dp))
                    .border(
                        1.dp,
                        if (locChecked) polishBrandBlue.copy(alpha = 0.5f) else Color(0xFFE2E8F0),
                        RoundedCornerShape(8.dp)
                    )
                    .clickable { consentLocationState.value = !consentLocationState.value }
                    .padding(10.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Checkbox(
                    checked = locChecked,
                    onCheckedChange = { consentLocationState.value = it },
                    modifier = Modifier.testTag("location_consent_checkbox"),
                    colors = CheckboxDefaults.colors(checkedColor = polishBrandBlue)
                )
                Spacer(Modifier.width(8.dp))
                Column {
                    Text(
                        text = "Ancrage Géographique (GPS)",
                        color = polishTextDark,
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.labelMedium
                    )
                    Text(
                        text = "Nécessaire pour intégrer les coordonnées certifiées.",
                        color = Color.Gray,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }

            Text(
                text = "Vos choix de consentement sont cryptés localement à l'aide du KeyStore sécurisé Android d'appareil.",
                color = Color.DarkGray,
                style = MaterialTheme.typography.labelSmall
            )
        }
    }


    // Consent checkbox handlers
    private fun onConsentCameraToggle(consentCameraState: MutableState<Boolean>) {
        // Toggle flips the stored value and Change sets it to the value the checkbox reports. Both
        // write through the shared setter.
        setConsentCamera(consentCameraState, !isConsentCamera(consentCameraState))
    }

    private fun onConsentCameraChange(consentCameraState: MutableState<Boolean>, checked: Boolean) {
        setConsentCamera(consentCameraState, checked)
    }

    private fun onConsentLocationToggle(consentLocationState: MutableState<Boolean>) {
        // Same toggle-and-set pair for the location consent state.
        setConsentLocation(consentLocationState, !isConsentLocation(consentLocationState))
    }

    private fun onConsentLocationChange(consentLocationState: MutableState<Boolean>, checked: Boolean) {
        setConsentLocation(consentLocationState, checked)
    }

    /**
     * Runs from the AndroidView factory. It builds a full-size PreviewView, stores it for
     * rebinding in onResume and starts the asynchronous provider lookup. The view is returned
     * before any camera is bound, so the preview stays empty until the future completes.
     */
    private fun createPreview(lifecycleOwner: LifecycleOwner, ctx: Context): PreviewView {
        val view = PreviewView(ctx).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }
        previewView = view
        
        // Initialize CameraX
        setupCamera(ctx, view, lifecycleOwner)
        return view
    }

    /**
     * Asks for the camera and both location permissions in one system request. The result map
     * reaches onPermissionsResult through the launcher callback. Asking for coarse next to fine
     * lets the user grant only approximate location, which onPermissionsResult still counts as
     * location granted.
     */
    private fun requestPermissions(permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>) {
        permissionLauncher.launch(
            arrayOf(
                Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            )
        )
    }

    /**
     * Finishing the activity leads to onPause, where the camera provider is unbound.
     */
    private fun onCloseClick() {
        finish()
    }


    /**
     * The status text has three cases, checked in order: not resolved, resolved with accuracy
     * above 20 m, and otherwise locked with coordinates. For example, accuracy 34.56 shows "Signal
     * GPS faible : 34.6m", while accuracy 5.0 at 45.123456, -1.5 shows "GPS VERROUILLÉ (5.0m) :
     * 45.1235 , -1.5000".
     */
    @Composable
    private fun ColumnScope.gpsStatusRow(
        isGpsResolvedState: MutableState<Boolean>,
        gpsAccuracyState: MutableState<Float>,
        currentLatState: MutableState<Double>,
        currentLngState: MutableState<Double>
    ) {
        // GPS Status Hub
        Row(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The comparison is strictly greater than 20, so exactly 20.0 m counts as good. The
            // same threshold controls the red warning card in CameraScreen.
            val isAccuracyPoor = isGpsResolved(isGpsResolvedState) && getGpsAccuracy(gpsAccuracyState) > 20f
            
            Icon(
                imageVector = if (isGpsResolved(isGpsResolvedState)) Icons.Default.GpsFixed else Icons.Default.GpsNotFixed,
                contentDescription = "GPS Status",
                modifier = Modifier.size(16.dp),
                tint = when {
                    !isGpsResolved(isGpsResolvedState) -> alertRed
                    isAccuracyPoor -> Color(0xFFFBBF24) // Amber warning for low accuracy
                    else -> polishEmerald
                }
            )
            Spacer(modifier = Modifier.width(8.dp))
            Text(
                text = when {
                    !isGpsResolved(isGpsResolvedState) -> "ACQUISITION GPS EN COURS..."
                    // Locale.US keeps a dot as the decimal separator whatever the device locale,
                    // so 12.34 prints as 12.3m and not with a comma.
                    isAccuracyPoor -> "Signal GPS faible : ${String.format(Locale.US, "%.1fm", getGpsAccuracy(gpsAccuracyState))}"
                    else -> "GPS VERROUILLÉ (${String.format(Locale.US, "%.1fm", getGpsAccuracy(gpsAccuracyState))}) : ${String.format(Locale.US, "%.4f", getCurrentLat(currentLatState))} , ${String.format(Locale.US, "%.4f", getCurrentLng(currentLngState))}"
                },
                color = Color.White,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.labelSmall
            )
        }
    }


    /**
     * Returns at once without a camera grant. Otherwise it marks processing, which disables the
     * shutter and shows the overlay, then asks for a fresh high-accuracy fix. On success,
     * including a null fix answered through resolveLocation, it stores the fix and captures with
     * it. If the location task fails, it captures with the cached coordinates, which may still be
     * the defaults.
     */
    private fun onCaptureClick(
        cameraPermissionGrantedState: MutableState<Boolean>,
        isProcessingState: MutableState<Boolean>,
        infoMessageState: MutableState<String>,
        context: Context,
        currentLatState: MutableState<Double>,
        currentLngState: MutableState<Double>,
        gpsAccuracyState: MutableState<Float>,
        isGpsResolvedState: MutableState<Boolean>
    ) {
        if (!isCameraPermissionGranted(cameraPermissionGrantedState)) {
            return
        }
        
        setProcessing(isProcessingState, true)
        // The message is set before the location request starts because the overlay is already
        // visible once processing is true.
        setInfoMessage(infoMessageState, "Attribution GPS de haute précision...")
        
        // 1. Resolve the location at the moment of capture
        resolveCurrentHighAccuracyLocation(
            onLocationResolved = { freshLat, freshLng, accuracy ->
                // Update UI cache states
                setCurrentLat(currentLatState, freshLat)
                setCurrentLng(currentLngState, freshLng)
                setGpsAccuracy(gpsAccuracyState, accuracy)
                setGpsResolved(isGpsResolvedState, true)
                
                setInfoMessage(infoMessageState, "Capture de l'image en cours...")
                
                // 2. Trigger actual image capture using resolved coordinates
                triggerImageCapture(
                    context = context,
                    gpsLat = freshLat,
                    gpsLng = freshLng
                ) { success, msg ->
                    if (success) {
                        // finish runs only from this callback, so processing stays true and the
                        // overlay stays up until the activity closes.
                        Toast.makeText(context, "Preuve enregistrée avec succès !", Toast.LENGTH_SHORT).show()
                        finish()
                    } else {
                        Toast.makeText(context, "Échec : $msg", Toast.LENGTH_LONG).show()
                        // Clearing processing re-enables the shutter and hides the overlay. The
                        // GPS states keep the fresh fix from this attempt for the next tap.
                        setProcessing(isProcessingState, false)
                    }
                }
            },
            onFailure = { err ->
                Log.w(TAG, "Échec de géolocalisation haute précision à l'instant du shutter: ${err.message}. Secours sur les valeurs en cache.")
                setInfoMessage(infoMessageState, "Capture de l'image (Précision de secours)...")
                
                // Fallback: Trigger actual image capture using cached values
                val lat = getCurrentLat(currentLatState)
                val lng = getCurrentLng(currentLngState)
                
                triggerImageCapture(
                    context = context,
                    gpsLat = lat,
                    gpsLng = lng
                ) { success, msg ->
                    if (success) {
                        // Same outcome handling as the fresh-fix path, except that the saved file
                        // carries the cached coordinates.
                        Toast.makeText(context, "Preuve enregistrée !", Toast.LENGTH_SHORT).show()
                        finish()
                    } else {
                        Toast.makeText(context, "Échec : $msg", Toast.LENGTH_LONG).show()
                        setProcessing(isProcessingState, false)
                    }
                }
            }
        )
    }


    /**
     * getInstance returns a future. Its listener runs on the main executor, where CameraX binding
     * must happen; it stores the provider for the pause and resume pair and then binds. A failure
     * to get the provider is only logged, which leaves cameraProvider and imageCapture null and
     * makes every capture report the engine as not initialised.
     */
    private fun setupCamera(context: Context, previewView: PreviewView, lifecycleOwner: LifecycleOwner) {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(context)
        cameraProviderFuture.addListener({
            try {
                val provider = cameraProviderFuture.get()
                cameraProvider = provider
                bindCamera(provider, previewView, lifecycleOwner)
            } catch (exc: Exception) {
                Log.e(TAG, "Échec d'obtention de ProcessCameraProvider", exc)
            }
        }, ContextCompat.getMainExecutor(context))
    }

    /**
     * Builds a new Preview and a new ImageCapture on each call, and assigns the imageCapture field
     * before the binding attempt. unbindAll first drops earlier use cases, so a rebind from
     * onResume does not add a second preview. Binding errors, such as a missing back camera, are
     * only logged.
     */
    private fun bindCamera(provider: ProcessCameraProvider, previewView: PreviewView, lifecycleOwner: LifecycleOwner) {
        val preview = Preview.Builder().build().also {
            it.setSurfaceProvider(previewView.surfaceProvider)
        }

        // CAPTURE_MODE_MAXIMIZE_QUALITY favours image quality over shutter latency.
        imageCapture = ImageCapture.Builder()
            .setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY)
            .build()

        val cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA

        try {
            provider.unbindAll()
            provider.bindToLifecycle(
                lifecycleOwner,
                cameraSelector,
                preview,
                imageCapture
            )
        } catch (exc: Exception) {
            Log.e(TAG, "Échec d'accrochage de la preview cameraX", exc)
        }
    }

    /**
     * Reads the last known location from the fused provider. It falls back to the default
     * coordinates with accuracy -1 in three cases: no fine permission, a null last location or a
     * failed task. Callers therefore receive coordinates from each of these outcomes rather than
     * an error.
     */
    fun resolveLocation(onLocationResolved: (Double, Double, Float) -> Unit) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            onLocationResolved(48.8955, 2.3168, -1f)
            return
        }

        fusedLocationClient.lastLocation.addOnSuccessListener { location ->
            if (location != null) {
                onLocationResolved(location.latitude, location.longitude, location.accuracy)
            } else {
                onLocationResolved(48.8955, 2.3168, -1f)
            }
        }.addOnFailureListener {
            onLocationResolved(48.8955, 2.3168, -1f)
        }
    }

    /**
     * Requests a fresh fix at high-accuracy priority. Without fine permission it hands the
     * defaults straight to onLocationResolved and never calls onFailure. A null fix falls through
     * to resolveLocation, and only a failed task reaches onFailure. The permission check at its
     * start precedes the getCurrentLocation call covered by the lint suppression.
     */
    @SuppressLint("MissingPermission")
    fun resolveCurrentHighAccuracyLocation(
        onLocationResolved: (Double, Double, Float) -> Unit,
        onFailure: (Exception) -> Unit
    ) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            onLocationResolved(48.8955, 2.3168, -1f)
            return
        }

        // The token source is local and is never cancelled in this method, so the request runs
        // until the provider answers.
        val cancellationTokenSource = CancellationTokenSource()
        fusedLocationClient.getCurrentLocation(
            Priority.PRIORITY_HIGH_ACCURACY,
            cancellationTokenSource.token
        ).addOnSuccessListener { location ->
            if (location != null) {
                onLocationResolved(location.latitude, location.longitude, location.accuracy)
            } else {
                resolveLocation(onLocationResolved)
            }
        }.addOnFailureListener { exception ->
            onFailure(exception)
        }
    }

    /**
     * Reports failure with a message when bindCamera has not yet produced an ImageCapture or when
     * the temp file cannot be created. Otherwise it writes a JPEG to a new file in the cache
     * directory, with callbacks on the main executor. On error, onResult receives false and the
     * CameraX message.
     */
    private fun triggerImageCapture(
        context: Context,
        gpsLat: Double,
        gpsLng: Double,
        onResult: (Boolean, String) -> Unit
    ) {
        val capture = imageCapture ?: run {
            onResult(false, "Moteur de capture non initialisé.")
            return
        }

        val outputDirectory = context.cacheDir
        val photoFile = try {
            // createTempFile inserts generated characters between the prefix and the suffix,
            // giving a name such as evidence_123456789.jpg, so successive captures do not
            // overwrite each other.
            File.createTempFile("evidence_", ".jpg", outputDirectory)
        } catch (e: IOException) {
            onResult(false, "Impossible de localiser le cache temporaire.")
            return
        }

        val outputOptions = ImageCapture.OutputFileOptions.Builder(photoFile).build()

        capture.takePicture(
            outputOptions,
            ContextCompat.getMainExecutor(context),
            object : ImageCapture.OnImageSavedCallback {
                override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
                    // The file, coordinates and onResult go on to secureImageAndReport inside
                    // lifecycleScope, which cancels the coroutine if the activity is destroyed
                    // before it finishes.
                    lifecycleScope.launch {
                        secureImageAndReport(
                            context,
                            photoFile,
                            gpsLat,
                            gpsLng,
                            this@CameraCaptureActivity,
                            onResult
                        )
                    }
                }

                override fun onError(exception: ImageCaptureException) {
                    Log.e(TAG, "Erreur CameraX: ${exception.message}", exception)
                    onResult(false, "Défaillance de l'objectif de prise: ${exception.localizedMessage}")
                }
            }
        )
    }


    @Composable
    private fun consentDialogTitle() {
        Text(
            text = "Consentement RGPD",
            fontWeight = FontWeight.Bold,
            color = polishTextDark
        )
    }

    // Text of the red card shown under the GPS status when the accuracy is worse than 20 m.
    @Composable
    private fun gpsAccuracyWarningContent() {
        Text(
            text = "Précision GPS insuffisante (> 20 m) : placez-vous à découvert avant de capturer.",
            color = Color.White,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp)
        )
    }

    // Full-screen processing overlay shown while a capture runs.
    @Composable
    private fun infoOverlayContent(infoText: MutableState<String>) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.75f)),
            contentAlignment = Alignment.Center
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                CircularProgressIndicator(color = polishEmerald)
                Spacer(modifier = Modifier.height(16.dp))
                Text(
                    text = infoText.value,
                    color = Color.White,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                )
            }
        }
    }

    /**
     * Thin accessors over the MutableState objects passed down from CameraScreen. A write through
     * them triggers recomposition of any composable that reads the same state.
     */
    private fun setConsentCamera(state: MutableState<Boolean>, value: Boolean) { state.value = value }
    private fun isConsentCamera(state: MutableState<Boolean>) = state.value
    private fun setConsentLocation(state: MutableState<Boolean>, value: Boolean) { state.value = value }
    private fun isConsentLocation(state: MutableState<Boolean>) = state.value
    private fun isGpsResolved(state: MutableState<Boolean>) = state.value
    private fun setGpsResolved(state: MutableState<Boolean>, value: Boolean) { state.value = value }
    private fun getGpsAccuracy(state: MutableState<Float>) = state.value
    private fun setGpsAccuracy(state: MutableState<Float>, value: Float) { state.value = value }
    private fun getCurrentLat(state: MutableState<Double>) = state.value
    private fun setCurrentLat(state: MutableState<Double>, value: Double) { state.value = value }
    private fun getCurrentLng(state: MutableState<Double>) = state.value
    private fun setCurrentLng(state: MutableState<Double>, value: Double) { state.value = value }
    private fun isCameraPermissionGranted(state: MutableState<Boolean>) = state.value
    private fun setProcessing(state: MutableState<Boolean>, value: Boolean) { state.value = value }
    private fun setInfoMessage(state: MutableState<String>, value: String) { state.value = value }
}
