package com.example

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import com.google.firebase.FirebaseApp
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import org.robolectric.Shadows.shadowOf

/**
 * Robolectric keeps one class loader for all tests, so the app's singletons (and lifecycle's
 * application-wide view model factory) would carry one test's application, database and cloud
 * client into the next; each test starts them afresh, as a new process would.
 */
fun resetAppSingletons() {
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
    listOf("firestore" to null, "configuredProjectId" to null, "isInitialized" to false).forEach { (name, value) ->
        FirestoreService::class.java.getDeclaredField(name).apply { isAccessible = true }.set(FirestoreService, value)
    }
    FirebaseApp.clearInstancesForTest()
    TimeVerifier.clockProvider = { System.currentTimeMillis() }
    TimeVerifier.interceptServerTime = { System.currentTimeMillis() }
    TimeVerifier.simulateNetworkFailure = false
}

/** Runs the main looper (and its clock) until [condition] holds. */
fun waitUntil(timeoutMs: Long = 30_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "La condition attendue n'est pas arrivée" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(10)
    }
}

/**
 * Runs [block] off the main thread while the main looper keeps running, as on a device;
 * [whileRunning] is called once the block has started.
 */
@OptIn(kotlinx.coroutines.DelicateCoroutinesApi::class)
fun <T> runInBackground(whileRunning: () -> Unit = {}, block: suspend () -> T): T {
    val job = GlobalScope.async(Dispatchers.IO) { block() }
    whileRunning()
    waitUntil { job.isCompleted }
    @OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)
    return job.getCompleted()
}

fun jpegBytes(color: Int = Color.rgb(30, 120, 200)): ByteArray {
    val bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
    return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
}

fun writeJpeg(file: File, color: Int = Color.rgb(30, 120, 200)): File {
    file.parentFile?.mkdirs()
    file.writeBytes(jpegBytes(color))
    return file
}

/** The audit log's lines once [action] has been written (the logger writes on its own thread). */
fun auditLinesAfter(context: Context, action: String): List<String> {
    waitUntil { AuditLogger.getAuditTrailContents(context).contains("ACTION: $action ") }
    return AuditLogger.getAuditTrailContents(context).lines().filter { it.isNotBlank() }
}

fun storedEvidences(context: Context): List<EvidenceEntity> =
    runInBackground { AppDatabase.getDatabase(context).evidenceDao().getAllEvidences().first() }
