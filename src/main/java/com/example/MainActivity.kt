package com.example

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.ui.theme.MyApplicationTheme
import com.example.ui.theme.alertRed
import com.example.ui.theme.polishBg
import com.example.ui.theme.polishBrandBlue
import com.example.ui.theme.polishEmerald
import com.example.ui.theme.polishTextDark

/**
 * Écran principal : registre des preuves, statistiques de conformité, journal d'audit, politique
 * de confidentialité et accès à la capture photo et au dossier RGE.
 */
class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // SentinelApplication relaunches this activity with this extra after a crash.
        if (intent.getBooleanExtra("crash_triggered", false)) {
            Toast.makeText(this, "L'application a redémarré après une erreur inattendue.", Toast.LENGTH_LONG).show()
        }

        setContent {
            MyApplicationTheme {
                MainScreen(viewModel())
            }
        }
    }
}

@Composable
private fun MainScreen(viewModel: SentinelViewModel) {
    val context = LocalContext.current
    val evidences by viewModel.allEvidences.collectAsState()
    val stats by viewModel.complianceStats.collectAsState()
    val query by viewModel.searchQuery.collectAsState()
    val selected by viewModel.selectedEvidence.collectAsState()
    val showPrivacy by viewModel.showPrivacyDialog.collectAsState()
    val showServerTime by viewModel.showServerVerificationExplanation.collectAsState()
    var showAudit by remember { mutableStateOf(false) }
    var showWizard by remember { mutableStateOf(false) }

    if (showWizard) {
        DossierWizard(viewModel, onDismiss = { showWizard = false })
        return
    }

    val filtered = evidences.filter { evidence ->
        query.isBlank() || listOf(evidence.beneficiaryName, evidence.worksType, evidence.deviceId, evidence.hmacSignature)
            .any { it?.contains(query.trim(), ignoreCase = true) == true }
    }

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(polishBg)
            .safeDrawingPadding()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        item {
            Text("Registre des preuves", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, color = polishTextDark)
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                StatCard("Total", stats.totalProofs, polishBrandBlue, Modifier.weight(1f))
                StatCard("Conformes", stats.compliantProofs, polishEmerald, Modifier.weight(1f))
                StatCard("Suspectes", stats.suspiciousProofs, alertRed, Modifier.weight(1f))
            }
        }
        item {
            Text(
                text = if (FirestoreService.isConnectedReal()) {
                    "Cloud : Firestore connecté (${FirestoreService.getProjectIdentifier()})"
                } else {
                    "Cloud : mode simulé (${FirestoreService.getProjectIdentifier()})"
                },
                fontSize = 12.sp,
                color = Color(0xFF475569)
            )
        }
        item {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(
                    onClick = { context.startActivity(Intent(context, CameraCaptureActivity::class.java)) },
                    colors = ButtonDefaults.buttonColors(containerColor = polishBrandBlue)
                ) { Text("Nouvelle preuve photo") }
                Button(
                    onClick = { showWizard = true },
                    colors = ButtonDefaults.buttonColors(containerColor = polishBrandBlue)
                ) { Text("Dossier RGE") }
            }
        }
        item {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                TextButton(onClick = { showAudit = true }) { Text("Journal d'audit") }
                TextButton(onClick = { viewModel.setPrivacyDialogVisible(true) }) { Text("Confidentialité") }
                TextButton(onClick = { viewModel.setServerVerificationVisible(true) }) { Text("Heure serveur") }
            }
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = query,
                    onValueChange = viewModel::updateSearchQuery,
                    label = { Text("Rechercher") },
                    singleLine = true,
                    modifier = Modifier.weight(1f).testTag("search_field")
                )
                OutlinedButton(onClick = { viewModel.clearAllEvidences() }) { Text("Tout effacer", color = alertRed) }
            }
        }
        items(filtered, key = { it.id }) { evidence ->
            EvidenceRow(evidence, onClick = { viewModel.selectEvidence(evidence) })
        }
    }

    selected?.let { evidence ->
        AlertDialog(
            onDismissRequest = { viewModel.selectEvidence(null) },
            title = { Text(if (evidence.isDossier) "Dossier RGE n°${evidence.id}" else "Preuve n°${evidence.id}") },
            text = { EvidenceDetails(evidence) },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.deleteEvidence(evidence.id)
                    viewModel.selectEvidence(null)
                }) { Text("Supprimer", color = alertRed) }
            },
            dismissButton = { TextButton(onClick = { viewModel.selectEvidence(null) }) { Text("Fermer") } }
        )
    }

    if (showAudit) {
        AlertDialog(
            onDismissRequest = { showAudit = false },
            title = { Text("Journal d'audit") },
            text = {
                Text(
                    text = AuditLogger.getAuditTrailContents(context),
                    fontSize = 10.sp,
                    modifier = Modifier.verticalScroll(rememberScrollState()).testTag("audit_trail")
                )
            },
            confirmButton = { TextButton(onClick = { showAudit = false }) { Text("Fermer") } }
        )
    }

    if (showPrivacy) {
        AlertDialog(
            onDismissRequest = { viewModel.setPrivacyDialogVisible(false) },
            title = { Text(stringResource(R.string.privacy_policy_title)) },
            text = { Text(stringResource(R.string.legal_disclaimer)) },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.wipeAllUserData(context) {
                        Toast.makeText(context, "Toutes vos données ont été effacées.", Toast.LENGTH_LONG).show()
                        viewModel.setPrivacyDialogVisible(false)
                    }
                }) { Text("Effacer toutes mes données", color = alertRed) }
            },
            dismissButton = { TextButton(onClick = { viewModel.setPrivacyDialogVisible(false) }) { Text("Fermer") } }
        )
    }

    if (showServerTime) {
        AlertDialog(
            onDismissRequest = { viewModel.setServerVerificationVisible(false) },
            title = { Text("Vérification de l'heure serveur") },
            text = {
                Text(
                    "Avant chaque scellement, l'heure de l'appareil est comparée à l'heure d'un serveur de temps " +
                        "(API horaire UTC, sinon l'en-tête HTTP Date d'un serveur de secours). Sans réseau, l'heure " +
                        "de l'appareil est utilisée et la preuve est marquée « non vérifiée ». Un écart de plus de " +
                        "5 secondes rend la preuve suspecte."
                )
            },
            confirmButton = { TextButton(onClick = { viewModel.setServerVerificationVisible(false) }) { Text("Compris") } }
        )
    }
}

@Composable
private fun StatCard(label: String, value: Int, color: Color, modifier: Modifier) {
    Card(modifier = modifier, colors = CardDefaults.cardColors(containerColor = Color.White)) {
        Column(Modifier.padding(10.dp)) {
            Text("$value", fontSize = 22.sp, fontWeight = FontWeight.Bold, color = color)
            Text(label, fontSize = 12.sp, color = polishTextDark)
        }
    }
}

@Composable
private fun EvidenceRow(evidence: EvidenceEntity, onClick: () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        colors = CardDefaults.cardColors(containerColor = Color.White)
    ) {
        Column(Modifier.padding(12.dp)) {
            Text(
                text = if (evidence.isDossier) "Dossier RGE : ${evidence.beneficiaryName.orEmpty()} (${evidence.worksType.orEmpty()})" else "Preuve photo n°${evidence.id}",
                fontWeight = FontWeight.SemiBold,
                color = polishTextDark
            )
            Text(
                text = "${evidence.toPayload().getFormattedDateTime(evidence.serverTimestamp)} · ${timeStatus(evidence)}",
                fontSize = 12.sp,
                color = if (evidence.isTimeSuspicious) alertRed else Color(0xFF475569)
            )
        }
    }
}

@Composable
private fun EvidenceDetails(evidence: EvidenceEntity) {
    val lines = mutableListOf(
        "Date et heure" to evidence.toPayload().getFormattedDateTime(evidence.serverTimestamp),
        "Heure" to timeStatus(evidence),
        "GPS" to "${evidence.latitude}, ${evidence.longitude}",
        "Taille et format" to "${evidence.imageSize} octets, ${evidence.format}",
        "HMAC-SHA256" to evidence.hmacSignature,
        "Rapport PDF" to evidence.pdfPath
    )
    if (evidence.isDossier) {
        lines += listOf(
            "Bénéficiaire" to "${evidence.beneficiaryTitle.orEmpty()} ${evidence.beneficiaryName.orEmpty()}",
            "Adresse" to "${evidence.beneficiaryAddress.orEmpty()} ${evidence.beneficiaryPostalCode.orEmpty()} ${evidence.beneficiaryCity.orEmpty()}",
            "Travaux" to evidence.worksType.orEmpty(),
            "Devis" to "${evidence.worksQuoteNumber.orEmpty()} du ${evidence.worksQuoteDate.orEmpty()}",
            "Montant TTC" to "${evidence.worksAmount ?: 0.0} €",
            "Équipement" to "${evidence.techEquipmentBrand.orEmpty()} ${evidence.techEquipmentModel.orEmpty()}"
        )
    }
    Column(Modifier.verticalScroll(rememberScrollState())) {
        lines.forEach { (label, value) ->
            Text(label, fontSize = 11.sp, fontWeight = FontWeight.Bold, color = polishBrandBlue)
            Text(value, fontSize = 12.sp, modifier = Modifier.padding(bottom = 6.dp))
        }
    }
}

private fun timeStatus(evidence: EvidenceEntity): String = when {
    evidence.isTimeUnverified -> "Heure non vérifiée (appareil)"
    evidence.isTimeSuspicious -> "Heure suspecte (écart ${evidence.timeDeviationSeconds} s)"
    else -> "Heure vérifiée (écart ${evidence.timeDeviationSeconds} s)"
}
