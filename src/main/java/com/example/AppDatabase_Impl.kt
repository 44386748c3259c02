/*
 * Supplies the concrete database behind AppDatabase, built around one table, evidences, and one
 * lazily created EvidenceEntity data access object. When a connection opens, Room calls
 * createOpenDelegate: createAllTables runs for a fresh file, onValidateSchema compares the table
 * found on disk with the expected column list, and onOpen starts change tracking. The CREATE
 * statement, the validation map, the invalidation tracker and clearAllTables each name evidences
 * separately. A column or table change must therefore be made in all of these places, or opening
 * the database fails validation.
 */
package com.example

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class AppDatabase_Impl : AppDatabase() {
  /**
   * Kotlin's default lazy is synchronized, so EvidenceDao_Impl is built once, on the first
   * evidenceDao() call, and concurrent callers receive the same instance.
   */
  private val _evidenceDao: Lazy<EvidenceDao> = lazy {
    EvidenceDao_Impl(this)
  }

  /**
   * The returned delegate holds the schema logic for version 2, the same number declared on
   * AppDatabase.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The first string equals the value that createAllTables writes into room_master_table. Both
    // must change together with the schema, or the stored hash will not match the delegate.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(2,
        "25c2d798f25977acafa178549501de60", "e51d1448968685c2ac9185cfdea69b59") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // Non-null entity fields get NOT NULL, while nullable ones such as worksAmount or the
        // beneficiary and tech fields do not; booleans like isDossier are stored as INTEGER. IF
        // NOT EXISTS makes a repeated call leave an existing table untouched.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `evidences` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `imagePath` TEXT NOT NULL, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `deviceTimestamp` INTEGER NOT NULL, `serverTimestamp` INTEGER NOT NULL, `timeDeviationSeconds` INTEGER NOT NULL, `isTimeSuspicious` INTEGER NOT NULL, `deviceId` TEXT NOT NULL, `imageSize` INTEGER NOT NULL, `format` TEXT NOT NULL, `hmacSignature` TEXT NOT NULL, `pdfPath` TEXT NOT NULL, `isTimeUnverified` INTEGER NOT NULL, `isDossier` INTEGER NOT NULL, `beneficiaryTitle` TEXT, `beneficiaryName` TEXT, `beneficiaryAddress` TEXT, `beneficiaryPostalCode` TEXT, `beneficiaryCity` TEXT, `beneficiaryPhone` TEXT, `beneficiaryPresence` TEXT, `worksType` TEXT, `worksQuoteNumber` TEXT, `worksVisitDate` TEXT, `worksQuoteDate` TEXT, `worksAmount` REAL, `additionalImagePaths` TEXT, `techDestination` TEXT, `techPivotType` TEXT, `techEquipmentBrand` TEXT, `techEquipmentModel` TEXT, `techEquipmentCop` TEXT, `techEquipmentPower` TEXT, `techEquipmentThermalResistance` TEXT, `techInitialHeatingSystem` TEXT, `techJustification` TEXT, `signatureArtisanPath` TEXT, `signatureClientPath` TEXT)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE keeps a single row with id 42, so running this again overwrites the
        // stored hash instead of adding a duplicate row.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '25c2d798f25977acafa178549501de60')")
      }

      // This is the only table dropped. Because AppDatabase enables
      // fallbackToDestructiveMigration, a version change without a migration ends here and then in
      // createAllTables, losing every stored evidence row.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `evidences`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Registers the invalidation tracker on the opened connection, so writes to evidences reach
      // observers of that table.
      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      // Removes FTS sync triggers before a migration runs; this schema defines no FTS table.
      public override fun onPreMigrate(connection: SQLiteConnection): Unit {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Builds the expected TableInfo and compares it with what is read from disk. Column
      // arguments are name, affinity, notNull, primary-key position, default value and origin. For
      // example, if worksAmount were stored as TEXT instead of REAL, equals would fail and the
      // open would be refused.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsEvidences: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Position 1 marks id as the first and only primary-key column; every other column passes
        // 0.
        _columnsEvidences.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsEvidences.put("imagePath", TableInfo.Column("imagePath", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsEvidences.put("latitude", TableInfo.Column("latitude", "REAL", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsEvidences.put("longitude", TableInfo.Column("longitude", "REAL", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsEvidences.put("deviceTimestamp", TableInfo.Column("deviceTimestamp", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEvidences.put("serverTimestamp", TableInfo.Column("serverTimestamp", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEvidences.put("timeDeviationSeconds", TableInfo.Column("timeDeviationSeconds",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEvidences.put("isTimeSuspicious", TableInfo.Column("isTimeSuspicious", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEvidences.put("deviceId", TableInfo.Column("deviceId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsEvidences.put("imageSize", TableInfo.Column("imageSize", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsEvidences.put("format", TableInfo.Column("format", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsEvidences.put("hmacSignature", TableInfo.Column("hmacSignature", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEvidences.put("pdfPath", TableInfo.Column("pdfPath", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsEvidences.put("isTimeUnverified", TableInfo.Column("isTimeUnverified", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEvidences.put("isDossier", TableInfo.Column("isDossier", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // From here on every column passes notNull false, matching the columns declared without
        // NOT NULL in the CREATE statement.
        _columnsEvidences.put("beneficiaryTitle", TableInfo.Column("beneficiaryTitle", "TEXT",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEvidences.put("beneficiaryName", TableInfo.Column("beneficiaryName", "TEXT", false,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEvidences.put("beneficiaryAddress", TableInfo.Column("beneficiaryAddress", "TEXT",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEvidences.put("beneficiaryPostalCode", TableInfo.Column("beneficiaryPostalCode",
            "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEvidences.put("beneficiaryCity", TableInfo.Column("beneficiaryCity", "TEXT", false,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEvidences.put("beneficiaryPhone", TableInfo.Column("beneficiaryPhone", "TEXT", false,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEvidences.put("beneficiaryPresence", TableInfo.Column("beneficiaryPresence", "TEXT",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEvidences.put("worksType", TableInfo.Column("worksType", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsEvidences.put("worksQuoteNumber", TableInfo.Column("worksQuoteNumber", "TEXT",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEvidences.put("worksVisitDate", TableInfo.Column("worksVisitDate", "TEXT", false,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEvidences.put("worksQuoteDate", TableInfo.Column("worksQuoteDate", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEvidences.put("worksAmount", TableInfo.Column("worksAmount", "REAL", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsEvidences.put("additionalImagePaths", TableInfo.Column("additionalImagePaths",
            "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEvidences.put("techDestination", TableInfo.Column("techDestination", "TEXT", false,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEvidences.put("techPivotType", TableInfo.Column("techPivotType", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEvidences.put("techEquipmentBrand", TableInfo.Column("techEquipmentBrand", "TEXT",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEvidences.put("techEquipmentModel", TableInfo.Column("techEquipmentModel", "TEXT",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEvidences.put("techEquipmentCop", TableInfo.Column("techEquipmentCop", "TEXT", false,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEvidences.put("techEquipmentPower", TableInfo.Column("techEquipmentPower", "TEXT",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEvidences.put("techEquipmentThermalResistance",
            TableInfo.Column("techEquipmentThermalResistance", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsEvidences.put("techInitialHeatingSystem", TableInfo.Column("techInitialHeatingSystem",
            "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEvidences.put("techJustification", TableInfo.Column("techJustification", "TEXT",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEvidences.put("signatureArtisanPath", TableInfo.Column("signatureArtisanPath",
            "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEvidences.put("signatureClientPath", TableInfo.Column("signatureClientPath",
            "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // The expected table declares no foreign keys and no indices, which mirrors the CREATE
        // statement above.
        val _foreignKeysEvidences: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesEvidences: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoEvidences: TableInfo = TableInfo("evidences", _columnsEvidences, _foreignKeysEvidences,
            _indicesEvidences)
        // read inspects the live table through this connection, so the comparison reflects the
        // file as it is, not as the entity describes it.
        val _existingEvidences: TableInfo = read(connection, "evidences")
        if (!_infoEvidences.equals(_existingEvidences)) {
          // A false result makes opening the database fail, and this message prints the expected
          // and found table descriptions one after the other for diagnosis.
          return RoomOpenDelegate.ValidationResult(false, """
              |evidences(com.example.EvidenceEntity).
              | Expected:
              |""".trimMargin() + _infoEvidences + """
              |
              | Found:
              |""".trimMargin() + _existingEvidences)
        }
        // A true result with no message lets the open continue to onOpen.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * There are no shadow tables and no views, so the tracker maps only evidences to itself.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "evidences")
  }

  public override fun clearAllTables() {
    // false is the has-foreign-keys flag, which matches the empty foreign-key set declared during
    // validation; every row of evidences is deleted.
    super.performClear(false, "evidences")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // Declares which type converters EvidenceDao_Impl needs, as reported by its companion, so the
    // database can check them when it is built.
    _typeConvertersMap.put(EvidenceDao::class, EvidenceDao_Impl.Companion.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * No auto-migration specs are declared, so this set is always empty.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override
      /**
       * Returns an empty list; upgrading from version 1 therefore relies on the destructive
       * fallback configured in AppDatabase.
       */
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>,
      AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Reading .value builds the DAO on first access and returns that same object on every later
   * call.
   */
  public override fun evidenceDao(): EvidenceDao = _evidenceDao.value
}
