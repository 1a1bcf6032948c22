/*
 * Writes an information register record set to its table view through TreeSQL DML statements. save
 * can first remove the rows matched by the set's filter and then batch-inserts the set's records.
 * Deletion applies UPDATE access control, then releases blob references (only when the layout has
 * a key-hash field), runs the DELETE and drops the matching access descriptors. Insertion checks
 * the UPDATE privilege on every record, stores each record's key hash, registers blob references,
 * and executes one parameterized INSERT as a batch. The key-hash field is looked up again on each
 * access, and its presence decides whether the blob-reference steps run.
 */
package com.e1c.g5rt.appengine.informationregister.runtime.internal

import com.e1c.g5.datalayer.misc.DO_SLOW_CHECK
import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.types.misc.ShortNameUtil
import com.e1c.g5.datalayer.views.ITableField
import com.e1c.g5.datalayer.views.ITableView
import com.e1c.g5.treesql.ast.expressions.ConcatenationExpression
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.value.FieldExpression
import com.e1c.g5.treesql.ast.expressions.value.ParameterExpression
import com.e1c.g5.treesql.ast.statements.DeleteStatement
import com.e1c.g5.treesql.ast.statements.ExpressionInsertValue
import com.e1c.g5.treesql.ast.statements.IFromListItem
import com.e1c.g5.treesql.ast.statements.InsertValuesStatement
import com.e1c.g5.treesql.ast.statements.NamedFromListItem
import com.e1c.g5.treesql.dsl.HostParameterContainer
import com.e1c.g5.treesql.execution.ITreeSqlExecutor
import com.e1c.g5.treesql.execution.TreeSqlUniquenessViolationException
import com.e1c.g5.treesql.lang.execution.ViewOperation
import com.e1c.g5rt.appengine.binary.runtime.BlobRefRepository
import com.e1c.g5rt.appengine.binary.runtime.extractBlobIds
import com.e1c.g5rt.appengine.core.accesscontrol.runtime.AccessControlService
import com.e1c.g5rt.appengine.core.accesscontrol.runtime.IAccessDescriptorsManager
import com.e1c.g5rt.appengine.core.datalayer.runtime.treesql.QueryParameters
import com.e1c.g5rt.appengine.core.entity.common.EXCLUDED_FILTER_ATTRIBUTE_NAME
import com.e1c.g5rt.appengine.core.entity.common.Entity
import com.e1c.g5rt.appengine.core.entity.common.EntityType
import com.e1c.g5rt.appengine.core.entity.common.KEY_HASH_ATTRIBUTE_NAME
import com.e1c.g5rt.appengine.core.entity.common.StringEntityId
import com.e1c.g5rt.appengine.core.mdd.common.types.MetadataType
import com.e1c.g5rt.appengine.informationregister.common.InformationRegisterPrivilege
import com.e1c.g5rt.appengine.informationregister.runtime.InformationRegisterManager
import com.e1c.g5rt.appengine.informationregister.runtime.InformationRegisterRecord
import com.e1c.g5rt.appengine.informationregister.runtime.InformationRegisterRecordArray
import com.e1c.g5rt.appengine.informationregister.runtime.exceptions.InformationRegisterNotUniqueRecordException
import com.e1c.g5rt.blobstorage.api.BlobId
import com.e1c.g5rt.types.struct.layout.IStructureLayoutEx

class RecordSetWriter(
    private val executor: ITreeSqlExecutor,
    private val accessDescriptorsManager: IAccessDescriptorsManager,
    private val accessControlService: AccessControlService,
    private val manager: InformationRegisterManager,
    private val blobRefRepository: BlobRefRepository,
    private val view: ITableView,
    private val recordLayout: IStructureLayoutEx,
) {

    /**
     * Returns null when the record layout has no key-hash attribute, and that disables all
     * blob-reference handling.
     */
    private val keyHashField: IStructureLayoutEx.Field?
        get() = recordLayout.findField(KEY_HASH_ATTRIBUTE_NAME)

    /**
     * With isRefresh the rows matched by the set's filter are replaced. Without it the records are
     * only appended, so a key that already exists surfaces as
     * InformationRegisterNotUniqueRecordException.
     */
    fun save(recordSet: InformationRegisterRecordArray, isRefresh: Boolean) {
        // This check runs only when DO_SLOW_CHECK is enabled.
        if (DO_SLOW_CHECK) {
            // The record set filter must not contain this attribute
            for (item in recordSet.index.items) {
                if (item.names == EXCLUDED_FILTER_ATTRIBUTE_NAME) {
                    error("")
                }
            }
        }
        if (isRefresh) {
            delete(recordSet)
        }
        insertRecords(recordSet.recordList)
    }

    fun delete(recordSet: InformationRegisterRecordArray) {
        // Access control is applied before any blob reference, row or descriptor is removed.
        InformationRegisterQueryUtils.applyAccessControl(
            accessControlService,
            recordSet,
            ViewOperation.UPDATE
        )
        // Blob references must be released before the DELETE, because writeKeyHash reads the key
        // hashes of the matched rows, and those rows would no longer exist afterwards.
        if (keyHashField != null) {
            writeKeyHash(recordSet)
        }
        // buildWhereExpression registers the filter values in this container, so each statement
        // carries only its own parameters.
        val parameters = QueryParameters()
        val where = InformationRegisterQueryUtils.buildWhereExpression(
            parameters,
            recordSet.index
        )
        val targetAlias = InformationRegisterQueryUtils.defaultTableAlias
        val fromList: MutableList<IFromListItem> = ArrayList<IFromListItem>()
        // Aliased with the same name the delete targets in targetAlias.
        fromList.add(NamedFromListItem(this.view.name, InformationRegisterQueryUtils.defaultTableAlias))
        val statement = DeleteStatement(
            null,
            targetAlias,
            fromList,
            where
        )
        executor.executeDml(statement, HostParameterContainer.from(parameters.values))
        // Access descriptors are removed with the same record-set filter, after the rows
        // themselves.
        removeAccessDescriptors(recordSet)
    }

    /**
     * Removes the blob references of the rows that the set's filter matches, identifying each
     * row's entity through its stored key hash. The WHERE clause uses the EntityIds alias so that
     * it matches fromListItem.
     */
    private fun writeKeyHash(recordSet: InformationRegisterRecordArray) {
        val parameters = QueryParameters()
        val where: IExpression? = InformationRegisterQueryUtils.buildWhereExpression(
            parameters, recordSet.index,
            EntityIdsNames.ENTITY_IDS_NAME
        )
        val fromListItem: IFromListItem = NamedFromListItem(this.view.name, EntityIdsNames.ENTITY_IDS_NAME)
        // The type id is bound as one parameter and appended to every row's hash. For example,
        // type id T and key hash H give the entity id H#T.
        val entityIdConstantPart = "#" + recordSet.type.descriptor().entityType().uniqueId
        // Entity id of each matched record: <key hash>#<entity type id>
        val expression: IExpression = ConcatenationExpression(
            FieldExpression(EntityIdsNames.ENTITY_IDS_NAME, ShortNameUtil.fromQName(KEY_HASH_ATTRIBUTE_NAME.en())),
            ParameterExpression(
                parameters.add(
                    entityIdConstantPart
                )
            )
        )
        blobRefRepository.removeBlobRefs(
            HostParameterContainer.from(parameters.values),
            fromListItem,
            where,
            expression
        )
    }

    /**
     * The filter is rebuilt over the set's index with a separate parameter container, passing null
     * and the name entityId to buildWhereExpression.
     */
    private fun removeAccessDescriptors(recordSet: InformationRegisterRecordArray) {
        val parameters = QueryParameters()
        val where = InformationRegisterQueryUtils.buildWhereExpression(
            parameters,
            recordSet.index, null, ShortName.unqualified("entityId")
        )
        accessDescriptorsManager.removeByFilter(
            recordSet.type.descriptor().entityType() as EntityType,
            where, parameters.values
        )
    }

    /**
     * An empty list returns before any privilege check or statement execution.
     */
    fun insertRecords(records: List<InformationRegisterRecord>) {
        if (records.isEmpty()) {
            return
        }
        // All privilege checks finish before any field is modified or any statement runs.
        for (record in records) {
            accessControlService.checkPrivilege(
                record as Entity,
                InformationRegisterPrivilege.UPDATE,
                false
            )
        }
        // The getter result is cached locally, so the field is looked up only once and can be
        // smart-cast.
        val foundKeyHashField = keyHashField
        if (foundKeyHashField != null) {
            for (record in records) {
                val key = record.recordKey
                // The hash depends only on the record key, so records with equal keys get the same
                // Base64 string and therefore the same entity id.
                val digest = manager.getKeyDigest(key)
                val keyStr = digest.toBase64String()
                record.setFieldValue(foundKeyHashField, keyStr)
            }
            // This must follow the loop above, because attachBlobRefs reads the key-hash value to
            // build each StringEntityId.
            attachBlobRefs(foundKeyHashField, records)
        }
        // Build the column and value lists of the statement
        //
        // Each column value will be passed as a named parameter
        // derived from the column's position.
        //
        // We need sequence to get named parameter names with corresponding column name:
        val indexedFields = view.fields.asSequence().filter { it is ITableField }.withIndex()
        // The index is the position among ITableField fields only. For example, with view fields
        // [a, b], the columns are [a, b] and the values are parameterName(0) and parameterName(1).
        val columnNames = indexedFields.map { (_, field) -> field.name }.toMutableList()
        val values = indexedFields.map { (index, _) ->
            ExpressionInsertValue(
                ParameterExpression(
                    InformationRegisterQueryUtils.parameterName(
                        index
                    )
                )
            )
        }.toMutableList()
        // The statement is built once. Each record supplies its own parameter map below, in which
        // index i reads recordLayout.fields()[i], so the layout's field order has to match the
        // order of the view's table fields.
        val statement = InsertValuesStatement(
            view.name,
            columnNames,
            values
        )

        // Each field is represented by a named parameter.
        //
        // See description above
        val hostParameters = records.map { record ->
            HostParameterContainer.from(
                indexedFields.associate { (index, _) ->
                    InformationRegisterQueryUtils.parameterName(index) to record.getFieldValue(recordLayout.fields()[index])
                }
            )
        }
        // All records go in one batch call. For example, inserting without refresh a key that is
        // already stored raises the uniqueness violation that is rethrown here.
        try {
            executor.executeDmlBatch(
                statement,
                hostParameters
            )
        } catch (e: TreeSqlUniquenessViolationException) {
            throw InformationRegisterNotUniqueRecordException(e)
        }
    }

    /**
     * Collects, per record, the blob ids found in each property that has a layout field, and
     * registers them in a single addBlobRefs call.
     */
    private fun attachBlobRefs(
        keyHashField: IStructureLayoutEx.Field,
        records: List<InformationRegisterRecord>
    ) {
        val blobRefs = ArrayList<BlobRefRepository.EntityBlobRefs>()
        for (record in records) {
            val recordBlobRefs = ArrayList<BlobRefRepository.BlobRef>()
            for (property in record.metadata.properties()) {
                // Properties without a matching field in the record layout are skipped.
                val field = record.layout.findField(property.qNames) ?: continue
                val blobIds: Set<BlobId> = extractBlobIds(
                    record.getFieldValue(field)
                )
                for (blobId in blobIds) {
                    recordBlobRefs.add(
                        BlobRefRepository.BlobRef(
                            blobId,
                            property
                        )
                    )
                }
            }
            // Records without any blob ids add no EntityBlobRefs entry.
            if (!recordBlobRefs.isEmpty()) {
                // The nullable cast lets a record without a metadata type still produce an entity
                // id.
                val entityType = record.getG5Type() as MetadataType?
                val entityId =
                    StringEntityId(entityType, record.getFieldValue(keyHashField) as String)
                blobRefs.add(BlobRefRepository.EntityBlobRefs(entityId, recordBlobRefs))
            }
        }
        // When no record refers to a blob, the repository is not called at all.
        if (!blobRefs.isEmpty()) {
            blobRefRepository.addBlobRefs(blobRefs)
        }
    }
}
