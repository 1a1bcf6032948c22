/*
 * Manages information register records: it builds record and key structures from layouts, loads
 * record arrays with a TreeSQL select filtered by the array's index, and writes record arrays.
 * Every write path, single-record or key-based, turns its input into a record array whose index
 * dimensions come from a record key, then goes through writeRecords. Inside one transaction,
 * writeRecords runs the write handler, validates the set, takes exclusive locks and then saves
 * through a plain or periodic writer. Key-based removal loads the current record under a lock and
 * compares digests to detect concurrent changes before deleting it.
 */
package com.e1c.g5rt.appengine.informationregister.runtime.internal

import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.types.G5DateTimeConstraints
import com.e1c.g5.datalayer.views.ITableField
import com.e1c.g5.datalayer.views.ITableView
import com.e1c.g5.datalayer.views.IViewProvider
import com.e1c.g5.treesql.ast.expressions.value.FieldExpression
import com.e1c.g5.treesql.ast.statements.ExpressionSelectListItem
import com.e1c.g5.treesql.dsl.HostParameterContainer
import com.e1c.g5.treesql.execution.ITreeSqlConnectionTempTablesManager
import com.e1c.g5.treesql.execution.ITreeSqlExecutor
import com.e1c.g5.treesql.execution.ITreeSqlRowUnsafe
import com.e1c.g5.treesql.lang.execution.ViewOperation
import com.e1c.g5rt.appengine.binary.runtime.BlobRefRepository
import com.e1c.g5rt.appengine.core.accesscontrol.runtime.AccessControlService
import com.e1c.g5rt.appengine.core.accesscontrol.runtime.IAccessDescriptorsManager
import com.e1c.g5rt.appengine.core.appliedcontexts.runtime.AppliedContextsService
import com.e1c.g5rt.appengine.core.datalayer.runtime.treesql.TreeSqlParameters
import com.e1c.g5rt.appengine.core.entity.common.EntityType
import com.e1c.g5rt.appengine.core.entity.common.Entity
import com.e1c.g5rt.appengine.core.entity.common.EntityConstants
import com.e1c.g5rt.appengine.core.entity.common.rtmetadata.ICustomHandlersMetadata
import com.e1c.g5rt.appengine.core.entity.runtime.persistence.ConcurrentEntityModificationException
import com.e1c.g5rt.appengine.core.entity.runtime.persistence.EntityPersister
import com.e1c.g5rt.appengine.core.entitylocking.common.LockSpaceNames
import com.e1c.g5rt.appengine.core.entitylocking.runtime.LockManager
import com.e1c.g5rt.appengine.core.entitylocking.runtime.ValueComparator
import com.e1c.g5rt.appengine.core.lock.espi.LockMode
import com.e1c.g5rt.appengine.core.rtmetadata.api.IRtMetadataProvider
import com.e1c.g5rt.appengine.core.runtime.api.PresentationService
import com.e1c.g5rt.appengine.core.runtime.api.RuntimeRequest
import com.e1c.g5rt.appengine.core.runtime.api.RuntimeQualifier
import com.e1c.g5rt.appengine.core.runtime.api.transaction.TransactionManager
import com.e1c.g5rt.appengine.informationregister.common.InformationRegisterCommon
import com.e1c.g5rt.appengine.informationregister.common.InformationRegisterPrivilege
import com.e1c.g5rt.appengine.informationregister.common.rtmetadata.InformationRegisterPeriodMetadata
import com.e1c.g5rt.appengine.informationregister.common.types.RegisterType
import com.e1c.g5rt.appengine.informationregister.common.types.RecordSetType
import com.e1c.g5rt.appengine.informationregister.runtime.InformationRegisterManager
import com.e1c.g5rt.appengine.informationregister.runtime.InformationRegisterRecord
import com.e1c.g5rt.appengine.informationregister.runtime.InformationRegisterRecordArray
import com.e1c.g5rt.appengine.informationregister.runtime.InformationRegisterRecordKey
import com.e1c.g5rt.appengine.informationregister.runtime.exceptions.InformationRegisterInvalidPeriodValueException
import com.e1c.g5rt.appengine.informationregister.runtime.exceptions.InformationRegisterNotUniqueRecordException
import com.e1c.g5rt.appengine.informationregister.runtime.exceptions.InformationRegisterRecordDoesntMatchFilterException
import com.e1c.g5rt.appengine.informationregister.runtime.spi.InformationRegisterHandler
import com.e1c.g5rt.bytes.ByteString
import com.e1c.g5rt.types.IG5Type
import com.e1c.g5rt.types.base.UndefinedG5Type
import com.e1c.g5rt.types.struct.G5Structure
import com.e1c.g5rt.types.struct.layout.IStructureLayoutExProvider
import com.e1c.g5rt.types.utils.QNames

import javax.inject.Inject

/**
 * Lets code that names InformationRegisterManagerImpl resolve to this service class.
 */
typealias InformationRegisterManagerImpl = InformationRegisterService

@RuntimeQualifier
class InformationRegisterService @Inject constructor(
  request: RuntimeRequest,
  private val layoutProvider: IStructureLayoutExProvider,
  private val metadataProvider: IRtMetadataProvider,
  private val viewProvider: IViewProvider,
  private val accessControlService: AccessControlService,
  private val lockManager: LockManager,
  private val persister: EntityPersister,
  private val executor: ITreeSqlExecutor,
  private val tempTablesManager: ITreeSqlConnectionTempTablesManager,
  private val transactionManager: TransactionManager,
  private val presentationService: PresentationService,
  private val valueComparator: ValueComparator,
  private val callbacks: InformationRegisterHandler,
  private val accessDescriptorsManager: IAccessDescriptorsManager,
  private val blobRefRepository: BlobRefRepository,
  private val contextsService: AppliedContextsService,
) : InformationRegisterManager {

  /**
   * Captured once per request; used only to localize the field name reported when a record does
   * not match the array's filter.
   */
  private val langAlias = request.langAlias

  /**
   * Builds a record in memory only, with no database access or access check, by copying each key
   * field into the record layout under the same names. This relies on the record layout containing
   * every key field.
   */
  override fun getRecord(recordKey: InformationRegisterRecordKey): InformationRegisterRecord {
    val recordType = recordKey.getG5Type().typePack.recordType
    val builder = G5Structure.builder(layoutProvider.getLayout(recordType))
    for (field in recordKey.layout.fields()) {
      val fieldValue = recordKey.getFieldValue(field)
      builder.setField(field.names(), fieldValue)
    }
    val record = builder.build() as InformationRegisterRecord
    record.recordKey = recordKey
    return record
  }

  /**
   * Fails with IllegalArgumentException for non-register types; the key is built without setting
   * any field, so the record gets the key layout's default values.
   */
  override fun getRecordByEntity(type: EntityType): InformationRegisterRecord {
    require(type is RegisterType)
    val builder =
      G5Structure.builder(
        layoutProvider.getLayout(
          type.typePack.referenceType,
        ),
      )
    return getRecord(builder.build() as InformationRegisterRecordKey)
  }

  override fun findRecord(recordKey: InformationRegisterRecordKey, locking: Boolean): InformationRegisterRecord? {
    val recordType = recordKey.getG5Type().typePack.recordType
    // The type-level read check runs before any lock or load; the per-record check below runs only
    // when a record was actually found, and a missing record yields null.
    accessControlService.checkAccess(recordType, InformationRegisterPrivilege.READ)
    val view = getViewFor(recordType)
    if (locking) {
      lockManager.lock(recordKey)
    }
    return (persister.load(recordKey, view, false) as InformationRegisterRecord?)
      ?.also { accessControlService.checkAccess(recordKey, InformationRegisterPrivilege.READ) }
  }

  /**
   * No query is made here; the array is given the key layout for its index and the record metadata
   * for its rows.
   */
  override fun getRecordArray(type: RecordSetType): InformationRegisterRecordArray {
    val keyLayout = layoutProvider.getLayout(type.typePack.referenceType)
    val layout = InformationRegisterQueryUtils.getRecordMetadata(
      metadataProvider,
      type.typePack.recordType,
    )
    return InformationRegisterRecordArray(type, keyLayout, layout)
  }

  override fun load(recordSet: InformationRegisterRecordArray) {
    val recordType = recordSet.type.typePack.recordType
    accessControlService.checkAccess(recordType, InformationRegisterPrivilege.READ)
    // Besides the type-level check, access control is applied to the array itself for the read
    // operation before the query is built.
    InformationRegisterQueryUtils.applyAccessControl(
      accessControlService,
      recordSet,
      ViewOperation.READ,
    )
    val view = getViewFor(recordType)
    // Only ITableField columns are selected, each aliased by its unqualified name under the
    // default table alias.
    val fields = view.getFields().asSequence().filterIsInstance<ITableField>().map {
      ExpressionSelectListItem(
        FieldExpression(
          InformationRegisterQueryUtils.getDefaultTableAlias(),
          it.getName(),
        ),
        ShortName.unqualified(it.name.fullName),
      )
    }.toMutableList()
    val parameters = TreeSqlParameters()
    val expression = InformationRegisterQueryUtils.buildWhereExpression(parameters, recordSet.index)
    val statement = InformationRegisterQueryUtils.buildSelectStatement(
      view,
      fields,
      whereExpression = expression,
    )
    val layout = layoutProvider.getLayout(recordType)
    // The lazy row sequence is turned into a list inside use, before the result set is closed;
    // moving toList outside would read from a closed set.
    val result = executor.executeQuery(statement, HostParameterContainer.from(parameters.values))
      .use { set ->
        set.asSequence().map { row ->
          val values = (row as ITreeSqlRowUnsafe).values
          return@map layout.runtimeSupport().createInstance(
            layout,
            values,
          ) as InformationRegisterRecord
        }.toList()
      }
    // The old contents are replaced only after the query succeeds, so a failing query leaves the
    // array as it was.
    recordSet.recordList.clear()
    recordSet.recordList.addAll(result)
  }

  override fun write(record: InformationRegisterRecord, replacing: Boolean) {
    val recordSet = toRecordSet(record)
    recordSet.recordList.add(record)
    writeRecords(recordSet, replacing)
  }

  override fun write(record: InformationRegisterRecord) {
    val recordSet = toRecordSet(record)
    recordSet.recordList.add(record)
    // No replacing argument is passed, so the default of the overridden interface declaration
    // applies.
    writeRecords(recordSet)
  }

  /**
   * Sets one index dimension per key field by English name, so the array's filter selects exactly
   * the rows of the record's key.
   */
  private fun toRecordSet(record: InformationRegisterRecord): InformationRegisterRecordArray {
    val recordSet =
      getRecordArray(record.getG5Type().typePack.recordSetType)
    val recordKey = record.key
    for (field in layoutProvider.getLayout(recordKey.getG5Type()).fields()) {
      recordSet.index.setDimensionValue(
        field.names().en(),
        recordKey.getFieldValue(field),
      )
    }
    return recordSet
  }

  /**
   * Order matters: the index must be initialized first, the handler may change records before
   * validation, validation runs before locks, and locks are held before the writer touches
   * storage.
   */
  override fun writeRecords(recordSet: InformationRegisterRecordArray, replacing: Boolean, vararg customArgs: Any) {
    recordSet.index.checkInitialized()
    val recordType = recordSet.type.typePack.recordType
    accessControlService.checkAccess(recordType, InformationRegisterPrivilege.UPDATE)
    transactionManager.beginTransaction().use { transaction ->
      val argsEx = completeArguments(recordSet.type, InformationRegisterCommon.Handlers.WRITE, customArgs)
      callbacks.writeRecord(recordSet, replacing, argsEx)
      val metadata = InformationRegisterQueryUtils.getRecordMetadata(metadataProvider, recordType)
      val periodic = InformationRegisterQueryUtils.resolvePeriodicity(metadata) !=
        InformationRegisterPeriodMetadata.Periodicity.NON_PERIODIC
      // Validation sees the records as the write handler left them; any failure throws before
      // locks are taken or data is written.
      checkFilterMatch(recordSet)
      checkNoDuplicates(recordSet)
      if (periodic) {
        checkPeriodValid(recordSet)
      }
      val view = getViewFor(recordType)
      run {
        val fullName =
          LockSpaceNames.getLockSpaceName(
            recordType.typePack.registerName,
            EntityConstants.TIME.name,
          )
        // Locks the register's time lock space for the index values, whether used or not, in
        // exclusive mode for the rest of the transaction.
        lockManager.lock(fullName, recordSet.index.getValues(), LockMode.EXCLUSIVE)
      }
      if (periodic) {
        val fullName =
          LockSpaceNames.getLockSpaceName(
            recordType.typePack.registerName,
            InformationRegisterCommon.PERIOD_TERM,
          )
        // For example, index items Period (used), Product = X (used) and Warehouse (unused) give
        // {Product: X}; the lock then spans every period value for that product.
        val dims = recordSet.index.items.asSequence()
          .filter { it.names != EntityConstants.PERIOD_FIELD && it.isUsed }
          .associate { it.names.en() to it.value }
        lockManager.lock(fullName, dims, LockMode.EXCLUSIVE)
      }
      val writer = RecordSetWriter(
        executor,
        accessDescriptorsManager,
        accessControlService,
        this,
        blobRefRepository,
        view,
        layoutProvider.getLayout(recordType),
      )
      // A periodic register wraps the plain writer and also receives the key layout and
      // periodicity.
      if (!periodic) {
        writer.save(recordSet, replacing)
      } else {
        PeriodicInformationRegisterRecordSetWriter(
          this,
          valueComparator,
          executor,
          tempTablesManager,
          accessControlService,
          writer,
          view,
          layoutProvider.getLayout(recordType.typePack.referenceType),
          layoutProvider.getLayout(recordType),
          InformationRegisterQueryUtils.resolvePeriodicity(metadata),
        ).write(recordSet, replacing)
      }
      // Records are marked unmodified only after the writer has finished without throwing.
      for (record in recordSet.recordList) {
        record.clearModified()
      }
      accessControlService.accessScope().use {
        callbacks.deleteRecord(recordSet, replacing, argsEx)
      }
      // When not replacing, the caller's array is emptied after the write.
      if (!replacing) {
        recordSet.recordList.clear()
      }
      // If any earlier step throws, commit is skipped and use closes the transaction.
      transaction.commit()
    }
  }

  /**
   * With existingKey, the old record must still exist and match expectedDigest before the new one
   * is added; without it, expectedDigest must be null and any record already stored under the new
   * key raises InformationRegisterNotUniqueRecordException.
   */
  override fun replaceRecord(
    record: InformationRegisterRecord,
    existingKey: InformationRegisterRecordKey?,
    expectedDigest: ByteString?,
  ) {
    transactionManager.beginTransaction().use { transaction ->
      lockManager.lock(record.key)
      if (existingKey != null) {
        removeRecordByKey(existingKey, expectedDigest)
      } else {
        require(expectedDigest == null)
        val recordsToCheck = recordSetFromKey(record.key)
        this.load(recordsToCheck)
        if (recordsToCheck.recordList.isNotEmpty()) {
          throw InformationRegisterNotUniqueRecordException()
        }
      }
      addRecord(record, false)
      transaction.commit()
    }
  }

  /**
   * A null digest deletes the key's records unconditionally; otherwise the stored record must
   * exist and match the digest before it is removed.
   */
  override fun writeRecordByKey(recordKey: InformationRegisterRecordKey, expectedDigest: ByteString?) {
    if (expectedDigest == null) {
      deleteByKey(recordKey)
    } else {
      removeRecordByKey(recordKey, expectedDigest)
    }
  }

  /**
   * Loads the stored record under a lock; none, or a digest mismatch, means it changed since it
   * was read, and single() throws if more than one record matches the key.
   */
  private fun removeRecordByKey(recordKey: InformationRegisterRecordKey, expectedDigest: ByteString?) {
    transactionManager.beginTransaction().use { transaction ->
      lockManager.lock(recordKey)
      val recordsToRemove = recordSetFromKey(recordKey)
      this.load(recordsToRemove)
      if (recordsToRemove.recordList.isEmpty()) {
        throw ConcurrentEntityModificationException.onWrite()
      }
      val actualRecord = recordsToRemove.recordList.single()
      if (expectedDigest != null) {
        if (actualRecord.digest != expectedDigest) {
          throw ConcurrentEntityModificationException.onWrite()
        }
      }
      // Writing the emptied array with replacing set to true is the same call deleteByKey uses to
      // remove a key's records.
      recordsToRemove.recordList.clear()
      this.writeRecords(recordsToRemove, true)
      transaction.commit()
    }
  }

  /**
   * Unlike toRecordSet, the dimension fields come from the key's own layout rather than a provider
   * lookup.
   */
  private fun recordSetFromKey(recordKey: InformationRegisterRecordKey): InformationRegisterRecordArray {
    val recordSet =
      getRecordArray(recordKey.getG5Type().typePack.recordSetType)
    for (field in recordKey.layout.fields()) {
      recordSet.index.setDimensionValue(field.names().en(), recordKey.getFieldValue(field))
    }
    return recordSet
  }

  fun addRecord(record: InformationRegisterRecord, replacing: Boolean) {
    val recordSet = recordSetFromKey(record.key)
    recordSet.recordList.add(record)
    writeRecords(recordSet, replacing)
  }

  fun deleteByKey(recordKey: InformationRegisterRecordKey) {
    val recordsToRemove = recordSetFromKey(recordKey)
    writeRecords(recordsToRemove, true)
  }

  override fun toEntity(record: InformationRegisterRecord): Entity {
    return record.entity
  }

  override fun getKeyDigest(recordKey: InformationRegisterRecordKey): ByteString {
    return recordKey.getKeyHash()
  }

  /**
   * Only used index items are copied into the key; unused ones keep the layout default. The new
   * record is appended to the array as well as returned.
   */
  override fun getRecordFromArray(recordArray: InformationRegisterRecordArray): InformationRegisterRecord {
    recordArray.index.checkInitialized()
    val builder =
      G5Structure.builder(
        layoutProvider.getLayout(
          recordArray.type.typePack.referenceType,
        ),
      )
    for (item in recordArray.index.items.asSequence().filter { it.isUsed }) {
      builder.setField(item.names, item.value)
    }
    val record = getRecord(builder.build() as InformationRegisterRecordKey)
    recordArray.recordList.add(record)
    return record
  }

  override fun getDigest(record: InformationRegisterRecord): ByteString {
    return record.digest
  }

  /**
   * An empty array or an index with no used items is never checked; the first record's layout
   * resolves filter fields for all records.
   */
  private fun checkFilterMatch(recordSet: InformationRegisterRecordArray) {
    if (recordSet.recordList.isEmpty()) return
    if (!recordSet.index.items.any { it.isUsed }) return
    val layout =
      recordSet.recordList.first().layout
    val filters = recordSet.index.items.filter { it.isUsed }.map { item ->
      layout.getField(item.names) to item.value
    }
    for ((index, record) in recordSet.recordList.withIndex()) {
      // The first mismatch throws. For example, with filter Product = A and a third record holding
      // B, the exception gets index 2, the localized field name, and the presentations of B and A.
      filters.asSequence().map { (field, filterValue) -> Triple(field, record.getFieldValue(field), filterValue) }
        .firstOrNull { (_, fieldValue, filterValue) -> !valueComparator.areEqual(fieldValue, filterValue) }?.also { (field, fieldValue, filterValue) ->
          val fieldName = field.names().getName(langAlias)
          val actualValueString = presentationService.getPresentation(fieldValue)
          val filterValueString = presentationService.getPresentation(filterValue)
          throw InformationRegisterRecordDoesntMatchFilterException(
            index,
            fieldName,
            actualValueString,
            filterValueString,
          )
        }
    }
  }

  /**
   * Keys are wrapped so equality uses valueComparator, and LinkedHashMap keeps groups in
   * first-seen order. Only the first group with two or more members is returned; keys A, B, A, B
   * give the entries at indices 0 and 2.
   */
  fun groupByKey(records: List<InformationRegisterRecord>): List<IndexedValue<InformationRegisterRecord>> {
    if (records.isEmpty()) return emptyList()
    val groupsMap =
      LinkedHashMap<G5StructureComparatorWrapper<InformationRegisterRecordKey>, MutableList<IndexedValue<InformationRegisterRecord>>>()
    for (indexedRecord in records.withIndex()) {
      val key =
        G5StructureComparatorWrapper<InformationRegisterRecordKey>(valueComparator, indexedRecord.value.key)
      val group = groupsMap.getOrPut(key) { ArrayList() }
      group.add(indexedRecord)
    }
    val firstGroup = groupsMap.entries.asSequence().filter { it.value.size > 1 }.firstOrNull()
      ?: return emptyList()
    return firstGroup.value
  }

  /**
   * Reports the indices of the first two records that share a key.
   */
  private fun checkNoDuplicates(recordSet: InformationRegisterRecordArray) {
    val groups = groupByKey(recordSet.recordList)
    if (groups.isEmpty()) return
    throw InformationRegisterNotUniqueRecordException(
      groups[0].index,
      groups[1].index,
    )
  }

  /**
   * A period equal to the maximum G5 datetime is rejected; the first such record's index and the
   * presentation of its value go into the exception.
   */
  private fun checkPeriodValid(recordSet: InformationRegisterRecordArray) {
    if (recordSet.recordList.isEmpty()) return
    val recordLayout =
      recordSet.recordList.first().layout
    val periodField = recordLayout.getField(EntityConstants.PERIOD_FIELD)
    // Plain == is used here, not valueComparator as in the filter and duplicate checks.
    recordSet.recordList.asSequence().map { it.getFieldValue(periodField) }.withIndex()
      .firstOrNull { (_, periodFieldValue) -> periodFieldValue == G5DateTimeConstraints.MAX_G5_DATETIME }?.also { (recordIndex, periodFieldValue) ->
        throw InformationRegisterInvalidPeriodValueException(
          recordIndex,
          presentationService.getPresentation(
            periodFieldValue,
          ),
        )
      }
  }

  private fun getViewFor(recordType: RegisterType): ITableView {
    // The cast throws ClassCastException if the provider returns a view that is not a table view.
    return viewProvider.getView(recordType.typePack.entityViewName) as ITableView
  }

  // Pads the arguments up to the handler's parameter count with Undefined values.
  private fun completeArguments(itemType: IG5Type, handler: QNames, args: Array<out Any>): Array<out Any> {
    // Handlers without parameters get an empty array, dropping any custom arguments. Matching
    // sizes return the same array, and extra arguments are cut off; for three parameters, [x]
    // becomes [x, Undefined, Undefined].
    val handlers = ICustomHandlersMetadata.getHandlersMetadata(metadataProvider, itemType).handlers
    val handlerParameters = handlers.get(handler.getName())
    if (handlerParameters == null || handlerParameters.isEmpty()) {
      return arrayOf()
    }
    if (handlerParameters.size == args.size) {
      return args
    }
    return Array(handlerParameters.size) { i ->
      if (i < args.size) {
        args[i]
      } else {
        UndefinedG5Type.UndefinedValue
      }
    }
  }
}
