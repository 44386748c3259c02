/*
 * Holds one evidence record and turns it into an EvidencePayload. The record covers an image with
 * its location, device and server times, time checks, device identity, file details, HMAC
 * signature and PDF path. It also carries optional beneficiary, works and technical details and
 * signature image paths. Only the core capture fields have no default; every other field defaults
 * to null or false. Callers can therefore build a record from capture data alone and add dossier
 * details later through copy.
 */
package com.example

/**
 * As a data class, equality, hashCode and copy cover every constructor property, id included. So
 * two records with identical content but different ids compare unequal, and copy keeps the id
 * unless it is passed explicitly.
 */
data class EvidenceEntity(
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
    val hmacSignature: String,
    val pdfPath: String,
    val isTimeUnverified: Boolean = false,
    val isDossier: Boolean = false,
    // Beneficiary fields
    val beneficiaryTitle: String? = null,
    val beneficiaryName: String? = null,
    val beneficiaryAddress: String? = null,
    val beneficiaryPostalCode: String? = null,
    val beneficiaryCity: String? = null,
    val beneficiaryPhone: String? = null,
    val beneficiaryPresence: String? = null,
    // Works fields
    val worksType: String? = null,
    val worksQuoteNumber: String? = null,
    val worksVisitDate: String? = null,
    val worksQuoteDate: String? = null,
    val worksAmount: Double? = null,
    val additionalImagePaths: String? = null,
    // Technical fields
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
    // Copies each property by name into EvidencePayload, with no conversion, validation or
    // filtering of nulls. A property added to this constructor is not carried into the payload
    // until it is also added to EvidencePayload and to this call.
    fun toPayload() = EvidencePayload(
        id = this.id,
        imagePath = this.imagePath,
        latitude = this.latitude,
        longitude = this.longitude,
        deviceTimestamp = this.deviceTimestamp,
        serverTimestamp = this.serverTimestamp,
        timeDeviationSeconds = this.timeDeviationSeconds,
        isTimeSuspicious = this.isTimeSuspicious,
        deviceId = this.deviceId,
        imageSize = this.imageSize,
        format = this.format,
        hmacSignature = this.hmacSignature,
        pdfPath = this.pdfPath,
        isTimeUnverified = this.isTimeUnverified,
        isDossier = this.isDossier,
        beneficiaryTitle = this.beneficiaryTitle,
        beneficiaryName = this.beneficiaryName,
        beneficiaryAddress = this.beneficiaryAddress,
        beneficiaryPostalCode = this.beneficiaryPostalCode,
        beneficiaryCity = this.beneficiaryCity,
        beneficiaryPhone = this.beneficiaryPhone,
        beneficiaryPresence = this.beneficiaryPresence,
        worksType = this.worksType,
        worksQuoteNumber = this.worksQuoteNumber,
        worksVisitDate = this.worksVisitDate,
        worksQuoteDate = this.worksQuoteDate,
        worksAmount = this.worksAmount,
        additionalImagePaths = this.additionalImagePaths,
        techDestination = this.techDestination,
        techPivotType = this.techPivotType,
        techEquipmentBrand = this.techEquipmentBrand,
        techEquipmentModel = this.techEquipmentModel,
        techEquipmentCop = this.techEquipmentCop,
        techEquipmentPower = this.techEquipmentPower,
        techEquipmentThermalResistance = this.techEquipmentThermalResistance,
        techInitialHeatingSystem = this.techInitialHeatingSystem,
        techJustification = this.techJustification,
        signatureArtisanPath = this.signatureArtisanPath,
        signatureClientPath = this.signatureClientPath
    )
}
