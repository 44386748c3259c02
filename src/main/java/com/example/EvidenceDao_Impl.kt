/*
 * Stores and reads EvidenceEntity rows in the `evidences` table of a RoomDatabase, implementing
 * EvidenceDao. One insert adapter is built once in init and reused by every insert. It maps the
 * entity's 39 properties onto positional parameters of an INSERT OR REPLACE statement.
 * getAllEvidences maps the other way, from column names back to constructor arguments, and returns
 * the result as a Flow that re-runs the query whenever the table changes. The three writes
 * (insert, delete by id and delete all) each run in a suspending block on a writable connection
 * inside a transaction, so any of them makes active flows emit a fresh list. The INSERT column
 * order, the bind indexes and the constructor argument order must all stay in step with
 * EvidenceEntity.
 */
package com.example

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Silences warnings about unchecked casts and the underscore-prefixed local names used throughout
 * the class.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class EvidenceDao_Impl(
  __db: RoomDatabase,
) : EvidenceDao {
  /**
   * The one database handle that every method uses to get connections; createFlow also uses it to
   * watch for changes to `evidences`.
   */
  private val __db: RoomDatabase

  /**
   * Created once in init and shared by every insertEvidence call, so the INSERT text and its
   * binding logic exist in a single place.
   */
  private val __insertAdapterOfEvidenceEntity: EntityInsertAdapter<EvidenceEntity>
  init {
    this.__db = __db
    // The anonymous subclass supplies only the SQL and the per-entity binding; the adapter
    // prepares the statement and calls bind for the entity it is given.
    this.__insertAdapterOfEvidenceEntity = object : EntityInsertAdapter<EvidenceEntity>() {
      // Lists 39 columns and 39 placeholders. The id is wrapped in nullif(?, 0), so an id of 0 is
      // written as NULL, which in SQLite lets an INTEGER PRIMARY KEY column take a fresh rowid,
      // while any other id is kept as given. OR REPLACE deletes a row whose key conflicts and then
      // inserts, so the call works as an upsert. Example: id 0 gives a new row with a new key; id
      // 7, when row 7 exists, overwrites row 7 with all the new values.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `evidences` (`id`,`imagePath`,`latitude`,`longitude`,`deviceTimestamp`,`serverTimestamp`,`timeDeviationSeconds`,`isTimeSuspicious`,`deviceId`,`imageSize`,`format`,`hmacSignature`,`pdfPath`,`isTimeUnverified`,`isDossier`,`beneficiaryTitle`,`beneficiaryName`,`beneficiaryAddress`,`beneficiaryPostalCode`,`beneficiaryCity`,`beneficiaryPhone`,`beneficiaryPresence`,`worksType`,`worksQuoteNumber`,`worksVisitDate`,`worksQuoteDate`,`worksAmount`,`additionalImagePaths`,`techDestination`,`techPivotType`,`techEquipmentBrand`,`techEquipmentModel`,`techEquipmentCop`,`techEquipmentPower`,`techEquipmentThermalResistance`,`techInitialHeatingSystem`,`techJustification`,`signatureArtisanPath`,`signatureClientPath`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Binds by 1-based position, so index N must match the Nth column in createQuery. For
      // example, pdfPath is the 13th column listed and is bound at 13. Properties bound with no
      // null check are non-null on the entity; nullable ones take the bindNull branch.
      protected override fun bind(statement: SQLiteStatement, entity: EvidenceEntity) {
        // This value goes into nullif(?, 0), so an id of 0 ends up as NULL in the row rather than
        // as 0.
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.imagePath)
        statement.bindDouble(3, entity.latitude)
        statement.bindDouble(4, entity.longitude)
        statement.bindLong(5, entity.deviceTimestamp)
        statement.bindLong(6, entity.serverTimestamp)
        statement.bindLong(7, entity.timeDeviationSeconds)
        // SQLite has no boolean type, so true is stored as 1 and false as 0; the same applies to
        // positions 14 and 15, and getAllEvidences turns any non-zero value back into true.
        val _tmp: Int = if (entity.isTimeSuspicious) 1 else 0
        statement.bindLong(8, _tmp.toLong())
        statement.bindText(9, entity.deviceId)
        statement.bindLong(10, entity.imageSize)
        statement.bindText(11, entity.format)
        statement.bindText(12, entity.hmacSignature)
        statement.bindText(13, entity.pdfPath)
        val _tmp_1: Int = if (entity.isTimeUnverified) 1 else 0
        statement.bindLong(14, _tmp_1.toLong())
        val _tmp_2: Int = if (entity.isDossier) 1 else 0
        statement.bindLong(15, _tmp_2.toLong())
        // From here to position 39, each nullable String is bound as SQL NULL when absent and as
        // text otherwise, so null and an empty string stay distinct in the table.
        val _tmpBeneficiaryTitle: String? = entity.beneficiaryTitle
        if (_tmpBeneficiaryTitle == null) {
          statement.bindNull(16)
        } else {
          statement.bindText(16, _tmpBeneficiaryTitle)
        }
        val _tmpBeneficiaryName: String? = entity.beneficiaryName
        if (_tmpBeneficiaryName == null) {
          statement.bindNull(17)
        } else {
          statement.bindText(17, _tmpBeneficiaryName)
        }
        val _tmpBeneficiaryAddress: String? = entity.beneficiaryAddress
        if (_tmpBeneficiaryAddress == null) {
          statement.bindNull(18)
        } else {
          statement.bindText(18, _tmpBeneficiaryAddress)
        }
        val _tmpBeneficiaryPostalCode: String? = entity.beneficiaryPostalCode
        if (_tmpBeneficiaryPostalCode == null) {
          statement.bindNull(19)
        } else {
          statement.bindText(19, _tmpBeneficiaryPostalCode)
        }
        val _tmpBeneficiaryCity: String? = entity.beneficiaryCity
        if (_tmpBeneficiaryCity == null) {
          statement.bindNull(20)
        } else {
          statement.bindText(20, _tmpBeneficiaryCity)
        }
        val _tmpBeneficiaryPhone: String? = entity.beneficiaryPhone
        if (_tmpBeneficiaryPhone == null) {
          statement.bindNull(21)
        } else {
          statement.bindText(21, _tmpBeneficiaryPhone)
        }
        val _tmpBeneficiaryPresence: String? = entity.beneficiaryPresence
        if (_tmpBeneficiaryPresence == null) {
          statement.bindNull(22)
        } else {
          statement.bindText(22, _tmpBeneficiaryPresence)
        }
        val _tmpWorksType: String? = entity.worksType
        if (_tmpWorksType == null) {
          statement.bindNull(23)
        } else {
          statement.bindText(23, _tmpWorksType)
        }
        val _tmpWorksQuoteNumber: String? = entity.worksQuoteNumber
        if (_tmpWorksQuoteNumber == null) {
          statement.bindNull(24)
        } else {
          statement.bindText(24, _tmpWorksQuoteNumber)
        }
        val _tmpWorksVisitDate: String? = entity.worksVisitDate
        if (_tmpWorksVisitDate == null) {
          statement.bindNull(25)
        } else {
          statement.bindText(25, _tmpWorksVisitDate)
        }
        val _tmpWorksQuoteDate: String? = entity.worksQuoteDate
        if (_tmpWorksQuoteDate == null) {
          statement.bindNull(26)
        } else {
          statement.bindText(26, _tmpWorksQuoteDate)
        }
        // The only nullable number. It is bound as a REAL when present and as NULL when absent, so
        // a missing amount is never stored as 0.0.
        val _tmpWorksAmount: Double? = entity.worksAmount
        if (_tmpWorksAmount == null) {
          statement.bindNull(27)
        } else {
          statement.bindDouble(27, _tmpWorksAmount)
        }
        // Written as a single text value; nothing here splits or joins it, so its internal layout
        // is entirely up to the entity and its callers.
        val _tmpAdditionalImagePaths: String? = entity.additionalImagePaths
        if (_tmpAdditionalImagePaths == null) {
          statement.bindNull(28)
        } else {
          statement.bindText(28, _tmpAdditionalImagePaths)
        }
        val _tmpTechDestination: String? = entity.techDestination
        if (_tmpTechDestination == null) {
          statement.bindNull(29)
        } else {
          statement.bindText(29, _tmpTechDestination)
        }
        val _tmpTechPivotType: String? = entity.techPivotType
        if (_tmpTechPivotType == null) {
          statement.bindNull(30)
        } else {
          statement.bindText(30, _tmpTechPivotType)
        }
        val _tmpTechEquipmentBrand: String? = entity.techEquipmentBrand
        if (_tmpTechEquipmentBrand == null) {
          statement.bindNull(31)
        } else {
          statement.bindText(31, _tmpTechEquipmentBrand)
        }
        val _tmpTechEquipmentModel: String? = entity.techEquipmentModel
        if (_tmpTechEquipmentModel == null) {
          statement.bindNull(32)
        } else {
          statement.bindText(32, _tmpTechEquipmentModel)
        }
        val _tmpTechEquipmentCop: String? = entity.techEquipmentCop
        if (_tmpTechEquipmentCop == null) {
          statement.bindNull(33)
        } else {
          statement.bindText(33, _tmpTechEquipmentCop)
        }
        val _tmpTechEquipmentPower: String? = entity.techEquipmentPower
        if (_tmpTechEquipmentPower == null) {
          statement.bindNull(34)
        } else {
          statement.bindText(34, _tmpTechEquipmentPower)
        }
        val _tmpTechEquipmentThermalResistance: String? = entity.techEquipmentThermalResistance
        if (_tmpTechEquipmentThermalResistance == null) {
          statement.bindNull(35)
        } else {
          statement.bindText(35, _tmpTechEquipmentThermalResistance)
        }
        val _tmpTechInitialHeatingSystem: String? = entity.techInitialHeatingSystem
        if (_tmpTechInitialHeatingSystem == null) {
          statement.bindNull(36)
        } else {
          statement.bindText(36, _tmpTechInitialHeatingSystem)
        }
        val _tmpTechJustification: String? = entity.techJustification
        if (_tmpTechJustification == null) {
          statement.bindNull(37)
        } else {
          statement.bindText(37, _tmpTechJustification)
        }
        val _tmpSignatureArtisanPath: String? = entity.signatureArtisanPath
        if (_tmpSignatureArtisanPath == null) {
          statement.bindNull(38)
        } else {
          statement.bindText(38, _tmpSignatureArtisanPath)
        }
        // Position 39 is the last placeholder. Adding a column means extending the column list,
        // the placeholders, this bind sequence and the read path together.
        val _tmpSignatureClientPath: String? = entity.signatureClientPath
        if (_tmpSignatureClientPath == null) {
          statement.bindNull(39)
        } else {
          statement.bindText(39, _tmpSignatureClientPath)
        }
      }
    }
  }

  /**
   * Runs on a writable connection (isReadOnly = false) inside a transaction (inTransaction =
   * true). It returns the row id that insertAndReturnId reports. When the id was 0, this is the
   * only way the caller learns the key the database assigned, because this method never changes
   * the entity passed in.
   */
  public override suspend fun insertEvidence(evidence: EvidenceEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfEvidenceEntity.insertAndReturnId(_connection, evidence)
    _result
  }

  /**
   * This function is not suspending: it only builds the Flow. The query runs when the flow is
   * collected and again each time Room reports a change to `evidences`, and every emission is a
   * newly built list.
   */
  public override fun getAllEvidences(): Flow<List<EvidenceEntity>> {
    // Newest serverTimestamp first. Rows that share the same serverTimestamp come back in an order
    // SQL does not guarantee.
    val _sql: String = "SELECT * FROM evidences ORDER BY serverTimestamp DESC"
    // false means the read is not wrapped in a transaction; the array names the tables whose
    // changes trigger another run of the block.
    return createFlow(__db, false, arrayOf("evidences")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // try/finally closes the statement even when a column lookup or a read throws, so a failed
      // emission does not leave it open.
      try {
        // Each column index is looked up by name once per run rather than once per row. If a
        // column is missing, for example when the schema and the entity disagree, the lookup
        // throws instead of silently reading the wrong column.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfImagePath: Int = getColumnIndexOrThrow(_stmt, "imagePath")
        val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
        val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
        val _columnIndexOfDeviceTimestamp: Int = getColumnIndexOrThrow(_stmt, "deviceTimestamp")
        val _columnIndexOfServerTimestamp: Int = getColumnIndexOrThrow(_stmt, "serverTimestamp")
        val _columnIndexOfTimeDeviationSeconds: Int = getColumnIndexOrThrow(_stmt, "timeDeviationSeconds")
        val _columnIndexOfIsTimeSuspicious: Int = getColumnIndexOrThrow(_stmt, "isTimeSuspicious")
        val _columnIndexOfDeviceId: Int = getColumnIndexOrThrow(_stmt, "deviceId")
        val _columnIndexOfImageSize: Int = getColumnIndexOrThrow(_stmt, "imageSize")
        val _columnIndexOfFormat: Int = getColumnIndexOrThrow(_stmt, "format")
        val _columnIndexOfHmacSignature: Int = getColumnIndexOrThrow(_stmt, "hmacSignature")
        val _columnIndexOfPdfPath: Int = getColumnIndexOrThrow(_stmt, "pdfPath")
        val _columnIndexOfIsTimeUnverified: Int = getColumnIndexOrThrow(_stmt, "isTimeUnverified")
        val _columnIndexOfIsDossier: Int = getColumnIndexOrThrow(_stmt, "isDossier")
        val _columnIndexOfBeneficiaryTitle: Int = getColumnIndexOrThrow(_stmt, "beneficiaryTitle")
        val _columnIndexOfBeneficiaryName: Int = getColumnIndexOrThrow(_stmt, "beneficiaryName")
        val _columnIndexOfBeneficiaryAddress: Int = getColumnIndexOrThrow(_stmt, "beneficiaryAddress")
        val _columnIndexOfBeneficiaryPostalCode: Int = getColumnIndexOrThrow(_stmt, "beneficiaryPostalCode")
        val _columnIndexOfBeneficiaryCity: Int = getColumnIndexOrThrow(_stmt, "beneficiaryCity")
        val _columnIndexOfBeneficiaryPhone: Int = getColumnIndexOrThrow(_stmt, "beneficiaryPhone")
        val _columnIndexOfBeneficiaryPresence: Int = getColumnIndexOrThrow(_stmt, "beneficiaryPresence")
        val _columnIndexOfWorksType: Int = getColumnIndexOrThrow(_stmt, "worksType")
        val _columnIndexOfWorksQuoteNumber: Int = getColumnIndexOrThrow(_stmt, "worksQuoteNumber")
        val _columnIndexOfWorksVisitDate: Int = getColumnIndexOrThrow(_stmt, "worksVisitDate")
        val _columnIndexOfWorksQuoteDate: Int = getColumnIndexOrThrow(_stmt, "worksQuoteDate")
        val _columnIndexOfWorksAmount: Int = getColumnIndexOrThrow(_stmt, "worksAmount")
        val _columnIndexOfAdditionalImagePaths: Int = getColumnIndexOrThrow(_stmt, "additionalImagePaths")
        val _columnIndexOfTechDestination: Int = getColumnIndexOrThrow(_stmt, "techDestination")
        val _columnIndexOfTechPivotType: Int = getColumnIndexOrThrow(_stmt, "techPivotType")
        val _columnIndexOfTechEquipmentBrand: Int = getColumnIndexOrThrow(_stmt, "techEquipmentBrand")
        val _columnIndexOfTechEquipmentModel: Int = getColumnIndexOrThrow(_stmt, "techEquipmentModel")
        val _columnIndexOfTechEquipmentCop: Int = getColumnIndexOrThrow(_stmt, "techEquipmentCop")
        val _columnIndexOfTechEquipmentPower: Int = getColumnIndexOrThrow(_stmt, "techEquipmentPower")
        val _columnIndexOfTechEquipmentThermalResistance: Int = getColumnIndexOrThrow(_stmt, "techEquipmentThermalResistance")
        val _columnIndexOfTechInitialHeatingSystem: Int = getColumnIndexOrThrow(_stmt, "techInitialHeatingSystem")
        val _columnIndexOfTechJustification: Int = getColumnIndexOrThrow(_stmt, "techJustification")
        val _columnIndexOfSignatureArtisanPath: Int = getColumnIndexOrThrow(_stmt, "signatureArtisanPath")
        val _columnIndexOfSignatureClientPath: Int = getColumnIndexOrThrow(_stmt, "signatureClientPath")
        // Stays empty when the table has no rows, so collectors receive an empty list, never null.
        val _result: MutableList<EvidenceEntity> = mutableListOf()
        // Each step() moves to the next row and returns false after the last one, which ends the
        // loop.
        while (_stmt.step()) {
          val _item: EvidenceEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpImagePath: String
          // Non-null properties are read with no isNull check, which relies on these columns never
          // holding NULL; the insert path keeps that true by binding them from non-null values.
          _tmpImagePath = _stmt.getText(_columnIndexOfImagePath)
          val _tmpLatitude: Double
          _tmpLatitude = _stmt.getDouble(_columnIndexOfLatitude)
          val _tmpLongitude: Double
          _tmpLongitude = _stmt.getDouble(_columnIndexOfLongitude)
          val _tmpDeviceTimestamp: Long
          _tmpDeviceTimestamp = _stmt.getLong(_columnIndexOfDeviceTimestamp)
          val _tmpServerTimestamp: Long
          _tmpServerTimestamp = _stmt.getLong(_columnIndexOfServerTimestamp)
          val _tmpTimeDeviationSeconds: Long
          _tmpTimeDeviationSeconds = _stmt.getLong(_columnIndexOfTimeDeviationSeconds)
          val _tmpIsTimeSuspicious: Boolean
          val _tmp: Int
          // Read as a long and narrowed to Int before the non-zero test: 1 gives true and 0 gives
          // false, the reverse of the 1/0 written by bind.
          _tmp = _stmt.getLong(_columnIndexOfIsTimeSuspicious).toInt()
          _tmpIsTimeSuspicious = _tmp != 0
          val _tmpDeviceId: String
          _tmpDeviceId = _stmt.getText(_columnIndexOfDeviceId)
          val _tmpImageSize: Long
          _tmpImageSize = _stmt.getLong(_columnIndexOfImageSize)
          val _tmpFormat: String
          _tmpFormat = _stmt.getText(_columnIndexOfFormat)
          val _tmpHmacSignature: String
          _tmpHmacSignature = _stmt.getText(_columnIndexOfHmacSignature)
          val _tmpPdfPath: String
          _tmpPdfPath = _stmt.getText(_columnIndexOfPdfPath)
          val _tmpIsTimeUnverified: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsTimeUnverified).toInt()
          _tmpIsTimeUnverified = _tmp_1 != 0
          val _tmpIsDossier: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsDossier).toInt()
          _tmpIsDossier = _tmp_2 != 0
          val _tmpBeneficiaryTitle: String?
          if (_stmt.isNull(_columnIndexOfBeneficiaryTitle)) {
            _tmpBeneficiaryTitle = null
          } else {
            _tmpBeneficiaryTitle = _stmt.getText(_columnIndexOfBeneficiaryTitle)
          }
          val _tmpBeneficiaryName: String?
          if (_stmt.isNull(_columnIndexOfBeneficiaryName)) {
            _tmpBeneficiaryName = null
          } else {
            _tmpBeneficiaryName = _stmt.getText(_columnIndexOfBeneficiaryName)
          }
          val _tmpBeneficiaryAddress: String?
          if (_stmt.isNull(_columnIndexOfBeneficiaryAddress)) {
            _tmpBeneficiaryAddress = null
          } else {
            _tmpBeneficiaryAddress = _stmt.getText(_columnIndexOfBeneficiaryAddress)
          }
          val _tmpBeneficiaryPostalCode: String?
          if (_stmt.isNull(_columnIndexOfBeneficiaryPostalCode)) {
            _tmpBeneficiaryPostalCode = null
          } else {
            _tmpBeneficiaryPostalCode = _stmt.getText(_columnIndexOfBeneficiaryPostalCode)
          }
          val _tmpBeneficiaryCity: String?
          if (_stmt.isNull(_columnIndexOfBeneficiaryCity)) {
            _tmpBeneficiaryCity = null
          } else {
            _tmpBeneficiaryCity = _stmt.getText(_columnIndexOfBeneficiaryCity)
          }
          val _tmpBeneficiaryPhone: String?
          if (_stmt.isNull(_columnIndexOfBeneficiaryPhone)) {
            _tmpBeneficiaryPhone = null
          } else {
            _tmpBeneficiaryPhone = _stmt.getText(_columnIndexOfBeneficiaryPhone)
          }
          val _tmpBeneficiaryPresence: String?
          if (_stmt.isNull(_columnIndexOfBeneficiaryPresence)) {
            _tmpBeneficiaryPresence = null
          } else {
            _tmpBeneficiaryPresence = _stmt.getText(_columnIndexOfBeneficiaryPresence)
          }
          val _tmpWorksType: String?
          if (_stmt.isNull(_columnIndexOfWorksType)) {
            _tmpWorksType = null
          } else {
            _tmpWorksType = _stmt.getText(_columnIndexOfWorksType)
          }
          val _tmpWorksQuoteNumber: String?
          if (_stmt.isNull(_columnIndexOfWorksQuoteNumber)) {
            _tmpWorksQuoteNumber = null
          } else {
            _tmpWorksQuoteNumber = _stmt.getText(_columnIndexOfWorksQuoteNumber)
          }
          val _tmpWorksVisitDate: String?
          if (_stmt.isNull(_columnIndexOfWorksVisitDate)) {
            _tmpWorksVisitDate = null
          } else {
            _tmpWorksVisitDate = _stmt.getText(_columnIndexOfWorksVisitDate)
          }
          val _tmpWorksQuoteDate: String?
          if (_stmt.isNull(_columnIndexOfWorksQuoteDate)) {
            _tmpWorksQuoteDate = null
          } else {
            _tmpWorksQuoteDate = _stmt.getText(_columnIndexOfWorksQuoteDate)
          }
          // The amount follows the same rule, so an absent amount comes back as null rather than
          // as a number.
          val _tmpWorksAmount: Double?
          if (_stmt.isNull(_columnIndexOfWorksAmount)) {
            _tmpWorksAmount = null
          } else {
            _tmpWorksAmount = _stmt.getDouble(_columnIndexOfWorksAmount)
          }
          val _tmpAdditionalImagePaths: String?
          if (_stmt.isNull(_columnIndexOfAdditionalImagePaths)) {
            _tmpAdditionalImagePaths = null
          } else {
            _tmpAdditionalImagePaths = _stmt.getText(_columnIndexOfAdditionalImagePaths)
          }
          val _tmpTechDestination: String?
          if (_stmt.isNull(_columnIndexOfTechDestination)) {
            _tmpTechDestination = null
          } else {
            _tmpTechDestination = _stmt.getText(_columnIndexOfTechDestination)
          }
          val _tmpTechPivotType: String?
          if (_stmt.isNull(_columnIndexOfTechPivotType)) {
            _tmpTechPivotType = null
          } else {
            _tmpTechPivotType = _stmt.getText(_columnIndexOfTechPivotType)
          }
          val _tmpTechEquipmentBrand: String?
          if (_stmt.isNull(_columnIndexOfTechEquipmentBrand)) {
            _tmpTechEquipmentBrand = null
          } else {
            _tmpTechEquipmentBrand = _stmt.getText(_columnIndexOfTechEquipmentBrand)
          }
          val _tmpTechEquipmentModel: String?
          if (_stmt.isNull(_columnIndexOfTechEquipmentModel)) {
            _tmpTechEquipmentModel = null
          } else {
            _tmpTechEquipmentModel = _stmt.getText(_columnIndexOfTechEquipmentModel)
          }
          val _tmpTechEquipmentCop: String?
          if (_stmt.isNull(_columnIndexOfTechEquipmentCop)) {
            _tmpTechEquipmentCop = null
          } else {
            _tmpTechEquipmentCop = _stmt.getText(_columnIndexOfTechEquipmentCop)
          }
          val _tmpTechEquipmentPower: String?
          if (_stmt.isNull(_columnIndexOfTechEquipmentPower)) {
            _tmpTechEquipmentPower = null
          } else {
            _tmpTechEquipmentPower = _stmt.getText(_columnIndexOfTechEquipmentPower)
          }
          val _tmpTechEquipmentThermalResistance: String?
          if (_stmt.isNull(_columnIndexOfTechEquipmentThermalResistance)) {
            _tmpTechEquipmentThermalResistance = null
          } else {
            _tmpTechEquipmentThermalResistance = _stmt.getText(_columnIndexOfTechEquipmentThermalResistance)
          }
          val _tmpTechInitialHeatingSystem: String?
          if (_stmt.isNull(_columnIndexOfTechInitialHeatingSystem)) {
            _tmpTechInitialHeatingSystem = null
          } else {
            _tmpTechInitialHeatingSystem = _stmt.getText(_columnIndexOfTechInitialHeatingSystem)
          }
          val _tmpTechJustification: String?
          if (_stmt.isNull(_columnIndexOfTechJustification)) {
            _tmpTechJustification = null
          } else {
            _tmpTechJustification = _stmt.getText(_columnIndexOfTechJustification)
          }
          val _tmpSignatureArtisanPath: String?
          if (_stmt.isNull(_columnIndexOfSignatureArtisanPath)) {
            _tmpSignatureArtisanPath = null
          } else {
            _tmpSignatureArtisanPath = _stmt.getText(_columnIndexOfSignatureArtisanPath)
          }
          val _tmpSignatureClientPath: String?
          if (_stmt.isNull(_columnIndexOfSignatureClientPath)) {
            _tmpSignatureClientPath = null
          } else {
            _tmpSignatureClientPath = _stmt.getText(_columnIndexOfSignatureClientPath)
          }
          // Arguments are positional, in the same order as the INSERT column list. Reordering
          // EvidenceEntity's constructor parameters without changing this line would put values
          // into the wrong properties, and for neighbouring String fields that would happen
          // without any type error.
          _item = EvidenceEntity(_tmpId,_tmpImagePath,_tmpLatitude,_tmpLongitude,_tmpDeviceTimestamp,_tmpServerTimestamp,_tmpTimeDeviationSeconds,_tmpIsTimeSuspicious,_tmpDeviceId,_tmpImageSize,_tmpFormat,_tmpHmacSignature,_tmpPdfPath,_tmpIsTimeUnverified,_tmpIsDossier,_tmpBeneficiaryTitle,_tmpBeneficiaryName,_tmpBeneficiaryAddress,_tmpBeneficiaryPostalCode,_tmpBeneficiaryCity,_tmpBeneficiaryPhone,_tmpBeneficiaryPresence,_tmpWorksType,_tmpWorksQuoteNumber,_tmpWorksVisitDate,_tmpWorksQuoteDate,_tmpWorksAmount,_tmpAdditionalImagePaths,_tmpTechDestination,_tmpTechPivotType,_tmpTechEquipmentBrand,_tmpTechEquipmentModel,_tmpTechEquipmentCop,_tmpTechEquipmentPower,_tmpTechEquipmentThermalResistance,_tmpTechInitialHeatingSystem,_tmpTechJustification,_tmpSignatureArtisanPath,_tmpSignatureClientPath)
          _result.add(_item)
        }
        // This finished list is the value the flow emits for the current run of the query.
        _result
      } finally {
        // Frees the prepared statement; the next run of the query prepares a new one.
        _stmt.close()
      }
    }
  }

  /**
   * An id that matches no row deletes nothing and raises no error. Nothing is returned, so callers
   * cannot tell whether a row existed.
   */
  public override suspend fun deleteEvidenceById(id: Long) {
    val _sql: String = "DELETE FROM evidences WHERE id = ?"
    // Uses the same writable, transactional mode as insertEvidence, so a successful delete also
    // makes open getAllEvidences flows emit again.
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // Parameter positions start at 1, and the single placeholder takes the id.
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, id)
        // A single step() runs the DELETE; its return value is ignored because a DELETE produces
        // no result rows.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every row but keeps the table itself. Because the table is written to, open
   * getAllEvidences flows are notified and emit an empty list.
   */
  public override suspend fun clearAll() {
    val _sql: String = "DELETE FROM evidences"
    // Runs in the same writable, transactional mode as the other two writes.
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // One step() deletes all rows; an already empty table is not an error.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * The list is empty because every property maps directly onto a SQLite integer, real or text
     * value, so no converter classes have to be supplied.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
