/*
 * Holds the metadata of one captured image, optionally extended with dossier fields about a
 * beneficiary, works and equipment. toCanonicalJson turns a subset of these fields into one
 * repeatable string that escapeJson keeps well formed, and getFormattedDateTime renders
 * epoch-millisecond timestamps as readable UTC text. The stored hmacSignature, pdfPath and
 * signature paths never enter the canonical string.
 */
package com.example

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Evidence payload with all its metadata.
 */
data class EvidencePayload(
    val id: Long = 0,
    val imagePath: String,
    val latitude: Double,
    val longitude: Double,
    val deviceTimestamp: Long,
    val serverTimestamp: Long,
    val timeDeviationSeconds: Long,
    val isTimeSuspicious: Boolean,
    val deviceId: String,
    val imageSize: Long,
    val format: String,
    val hmacSignature: String? = null,
    val pdfPath: String? = null,
    val isTimeUnverified: Boolean = false,
    val isDossier: Boolean = false,
    val beneficiaryTitle: String? = null,
    val beneficiaryName: String? = null,
    val beneficiaryAddress: String? = null,
    val beneficiaryPostalCode: String? = null,
    val beneficiaryCity: String? = null,
    val beneficiaryPhone: String? = null,
    val beneficiaryPresence: String? = null,
    val worksType: String? = null,
    val worksQuoteNumber: String? = null,
    val worksVisitDate: String? = null,
    val worksQuoteDate: String? = null,
    val worksAmount: Double? = null,
    val additionalImagePaths: String? = null,
    val techDestination: String? = null,
    val techPivotType: String? = null,
    val techEquipmentBrand: String? = null,
    val techEquipmentModel: String? = null,
    val techEquipmentCop: String? = null,
    val techEquipmentPower: String? = null,
    val techEquipmentThermalResistance: String? = null,
    val techInitialHeatingSystem: String? = null,
    val techJustification: String? = null,
    val signatureArtisanPath: String? = null,
    val signatureClientPath: String? = null
) {
    /**
     * Generates a deterministic JSON representation with a fixed key order.
     * The base keys are alphabetically sorted; dossier fields are appended only for dossiers.
     * The ID and image path are not part of it.
     */
    fun toCanonicalJson(): String {
        // Keys are written by hand in this sequence, so reordering, renaming or adding a line
        // changes the string produced for the same payload.
        val sb = StringBuilder()
        sb.append("{")
        sb.append("\"deviceId\":\"").append(escapeJson(deviceId)).append("\",")
        sb.append("\"deviceTimestamp\":").append(deviceTimestamp).append(",")
        sb.append("\"format\":\"").append(escapeJson(format)).append("\",")
        sb.append("\"imageSize\":").append(imageSize).append(",")
        // Booleans go out as bare true or false literals, and Long and Double values use their
        // plain toString form, e.g. 48.85 gives 48.85.
        sb.append("\"isTimeUnverified\":").append(isTimeUnverified).append(",")
        sb.append("\"latitude\":").append(latitude).append(",")
        sb.append("\"longitude\":").append(longitude).append(",")
        sb.append("\"serverTimestamp\":").append(serverTimestamp).append(",")
        // No trailing comma here, because each dossier line starts with its own leading comma.
        sb.append("\"timeDeviationSeconds\":").append(timeDeviationSeconds)
        // For non-dossier payloads the dossier fields are left out entirely, even when set;
        // address, phone, dates and most tech fields are never included.
        if (isDossier) {
            sb.append(",\"isDossier\":true")
            // A null text becomes an empty string and a null amount becomes 0.0, so null and empty
            // values produce identical output.
            sb.append(",\"beneficiaryName\":\"").append(escapeJson(beneficiaryName ?: "")).append("\"")
            sb.append(",\"worksType\":\"").append(escapeJson(worksType ?: "")).append("\"")
            sb.append(",\"worksAmount\":").append(worksAmount ?: 0.0)
            sb.append(",\"techEquipmentBrand\":\"").append(escapeJson(techEquipmentBrand ?: "")).append("\"")
            sb.append(",\"techEquipmentModel\":\"").append(escapeJson(techEquipmentModel ?: "")).append("\"")
        }
        sb.append("}")
        return sb.toString()
    }

    // Quotes, backslashes and control characters are escaped so each text stays inside its own
    // JSON string.
    private fun escapeJson(text: String): String = buildString {
        text.forEach { c ->
            when {
                // A quote becomes \" and a backslash becomes \\.
                c == '"' || c == '\\' -> append('\\').append(c)
                c < ' ' -> append("\\u%04x".format(c.code))
                else -> append(c)
            }
        }
    }

    // Accepts any epoch-millisecond value, e.g. 0 gives "1970-01-01 00:00:00 UTC"; a fresh
    // formatter per call avoids sharing a SimpleDateFormat across threads.
    fun getFormattedDateTime(timestamp: Long): String {
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.FRANCE)
        // Fixing UTC makes the text independent of the device's time zone.
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        return "${sdf.format(Date(timestamp))} UTC"
    }
}
