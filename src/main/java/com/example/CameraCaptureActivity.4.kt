package com.example

import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.ui.theme.polishBrandBlue
import com.example.ui.theme.polishTextDark

class CameraCaptureActivity : ComponentActivity() {

    // Consent options block of the camera screen: camera and location checkboxes with their explanatory texts.
    @Composable
    private fun ConsentSection(
        consentCameraState: MutableState<Boolean>,
        consentLocationState: MutableState<Boolean>
    ) {
        // Both states are hoisted to the caller, so this section keeps no consent value of its
        // own. Reading .value here is what recomposes the cards when either flag changes.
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
            // The whole card toggles the caller-owned state, not just the checkbox. Clickable
            // comes before padding, so the 10dp padding is also tappable. The border reads the
            // same snapshot as the checkbox (camChecked), so the outline and the tick always agree
            // in one composition.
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
                // Because onCheckedChange is set, the checkbox handles its own taps. A tap on the
                // box therefore sets the state once through this lambda instead of also reaching
                // the card's toggle. Removing it would leave the card click as the only path.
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
            // Mirrors the camera card exactly, including the modifier order. Any change to one
            // card's layout or toggle logic should be applied to both.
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
                // UI tests can find this checkbox by this tag, so renaming it changes what they
                // match.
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
}
