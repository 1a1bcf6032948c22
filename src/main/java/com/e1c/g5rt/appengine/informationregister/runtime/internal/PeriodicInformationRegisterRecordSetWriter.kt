/*
 * Maintains the period end of a periodic information register: each record's end is the start of
 * the next record with the same dimension values, or the maximum date of the periodicity when no
 * record follows. write picks one of two paths based on whether the set's filter fixes the period.
 * Without a fixed period, the affected records are sorted in memory, their ends are recomputed,
 * and they are deleted and reinserted through plainWriter. With a fixed period, the stored slices
 * covering that period are read and each dimension key is classified by SliceRecordChange.state.
 * Targeted SQL updates then adjust the neighbouring stored records before the new records are
 * inserted.
 */
package com.e1c.g5rt.appengine.informationregister.runtime.internal

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.misc.use
import com.e1c.g5.datalayer.types.DateTimeUtil
import com.e1c.g5.datalayer.types.misc.ShortNameUtil
import com.e1c.g5.datalayer.types.misc.fromQName
import com.e1c.g5.datalayer.views.ITableView
import com.e1c.g5.treesql.ast.expressions.CompareExpression
import com.e1c.g5.treesql.ast.expressions.CompareOperator
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.aggregate.UnaryAggregateExpression
import com.e1c.g5.treesql.ast.expressions.aggregate.UnaryAggregateFunction
import com.e1c.g5.treesql.ast.expressions.check.InListExpression
import com.e1c.g5.treesql.ast.expressions.logical.LogicalMultiExpression
import com.e1c.g5.treesql.ast.expressions.logical.LogicalOperator
import com.e1c.g5.treesql.ast.expressions.value.ConstantExpression
import com.e1c.g5.treesql.ast.expressions.value.FieldExpression
import com.e1c.g5.treesql.ast.expressions.value.ParameterExpression
import com.e1c.g5.treesql.ast.statements.ExpressionSelectListItem
import com.e1c.g5.treesql.ast.statements.IFromListItem
import com.e1c.g5.treesql.ast.statements.ISetFieldValue
import com.e1c.g5.treesql.ast.statements.InsertValuesStatement
import com.e1c.g5.treesql.ast.statements.JoinFromListItem
import com.e1c.g5.treesql.ast.statements.JoinType
import com.e1c.g5.treesql.ast.statements.NamedFromListItem
import com.e1c.g5.treesql.ast.statements.SetExpressionsFieldValue
import com.e1c.g5.treesql.ast.statements.UpdateStatement
import com.e1c.g5.treesql.dsl.HostParameterContainer
import com.e1c.g5.treesql.execution.ITreeSqlConnectionTempTablesManager
import com.e1c.g5.treesql.execution.ITreeSqlExecutor
import com.e1c.g5rt.appengine.core.accesscontrol.runtime.AccessControlService
import com.e1c.g5rt.appengine.core.datalayer.runtime.treesql.QueryParameters
import com.e1c.g5rt.appengine.core.entity.common.StandardAttributeNames
import com.e1c.g5rt.appengine.core.entitylocking.runtime.ValueComparator
import com.e1c.g5rt.appengine.informationregister.common.rtmetadata.InformationRegisterPeriodMetadata
import com.e1c.g5rt.appengine.informationregister.runtime.InformationRegisterRecord
import com.e1c.g5rt.appengine.informationregister.runtime.InformationRegisterRecordArray
import com.e1c.g5rt.appengine.informationregister.runtime.InformationRegisterRecordKey
import com.e1c.g5rt.appengine.informationregister.runtime.RecordSetFilter
import com.e1c.g5rt.appengine.informationregister.runtime.exceptions.InformationRegisterNotUniqueRecordException
import com.e1c.g5rt.types.struct.layout.IStructureLayoutEx
import java.util.Objects

/**
 * Construction fails with IllegalStateException for a NON_PERIODIC register. It also fails when
 * the record layout has no period or period end field, or has more than one. plainWriter performs
 * the plain deletes and inserts, while executor, tempTablesManager and accessControlService serve
 * the SQL steps.
 */
class PeriodicInformationRegisterRecordSetWriter(
    private val manager: InformationRegisterService,
    private val valueComparator: ValueComparator,
    private val executor: ITreeSqlExecutor,
    private val tempTablesManager: ITreeSqlConnectionTempTablesManager,
    private val accessControlService: AccessControlService,
    private val plainWriter: RecordSetWriter,
    private val view: ITableView,
    val keyLayout: IStructureLayoutEx,
    recordLayout: IStructureLayoutEx,
    private val periodicity: InformationRegisterPeriodMetadata.Periodicity
) {
    /**
     * The field is found by predicate, not by name; single throws unless exactly one field
     * matches.
     */
    private val periodField = recordLayout.fields().single { InformationRegisterQueryUtils.isPeriodField(it) }
    private val periodEndField = recordLayout.fields().single { InformationRegisterQueryUtils.isPeriodEndField(it) }
    /**
     * Orders records by dimension values only, field by field in record layout order; used to
     * detect where one dimension group ends.
     */
    private val dimensionComparator: Comparator<InformationRegisterRecord>
    /**
     * Compares dimensions first and the period last, so sorting groups records by dimensions with
     * ascending periods inside each group, which is the order the period end walk needs.
     */
    private val fullComparator: Comparator<InformationRegisterRecord>

    init {
        check(periodicity != InformationRegisterPeriodMetadata.Periodicity.NON_PERIODIC)
        // Dimension names come from the key layout minus its period, then are matched by English
        // name in the record layout, because the comparators read their values from records.
        val dimensionNames = keyLayout.fields()
            .asSequence()
            .filter { !InformationRegisterQueryUtils.isPeriodField(it) }
            .map { it.names().en() }
            .toSet()
        val dimensions = recordLayout.fields().filter { it.names().en() in dimensionNames }
        dimensionComparator = Comparator { a, b -> compareRecordFields(valueComparator, dimensions, a, b) }
        // The period is appended last, so it only breaks ties between records with equal dimension
        // values.
        val fields = dimensions + periodField
        fullComparator = Comparator { a, b -> compareRecordFields(valueComparator, fields, a, b) }
    }

    /**
     * For a fixed period, replacing enables deletion handling; otherwise it chooses between
     * sorting only the new records and merging them with the stored ones.
     */
    fun write(recordSet: InformationRegisterRecordArray, replacing: Boolean) {
        // first throws if the index holds no period item; isUsed means the filter supplies a
        // period value, which selects the slice-based path.
        val selector = recordSet.index.items.first { it.names == StandardAttributeNames.PERIOD_FIELD_NAME }
        if (selector.isUsed) {
            writePeriod(recordSet, replacing)
        } else {
            updatePeriodEnds(recordSet, replacing)
        }
    }

    /**
     * Recomputes every period end of the set in memory, then writes the whole list.
     */
    private fun updatePeriodEnds(recordSet: InformationRegisterRecordArray, replacing: Boolean) {
        // When replacing, the new records alone form the result; otherwise the stored records
        // under the same filter are merged in, so their ends are recomputed too.
        val list = if (replacing) {
            recordSet.recordList.sortedWith(fullComparator)
        } else {
            mergeWithExisting(recordSet)
        }

        // Called before insertRecords; in the merge case the list also holds the records loaded
        // from storage, and they go back through the same insert.
        plainWriter.delete(recordSet)

        // Walk backwards: a record ends where the next record with the same dimensions begins
        var nextPeriod = DateTimeUtil.getMaxValue(periodicity.periodType!!)
        var nextRecord: InformationRegisterRecord? = null
        // Example: sorted A Jan, A Mar, A Jun, B Feb. Walking in reverse, B Feb gets the maximum
        // date. A Jun also gets the maximum because its follower B differs in dimensions. A Mar
        // gets Jun and A Jan gets Mar.
        for (i in list.indices.reversed()) {
            val record = list[i]
            if (nextRecord == null || dimensionComparator.compare(record, nextRecord) != 0) {
                record.setFieldValue(periodEndField, DateTimeUtil.getMaxValue(periodicity.periodType!!))
            } else {
                record.setFieldValue(periodEndField, nextPeriod)
            }
            // Remembered for the preceding index, which uses it only if its dimensions match this
            // record.
            nextPeriod = record.getFieldValue(periodField)
            nextRecord = record
        }

        plainWriter.insertRecords(list)
    }

    /**
     * Loads the stored records under the same filter values and returns them together with the new
     * ones, sorted by fullComparator.
     */
    private fun mergeWithExisting(recordSet: InformationRegisterRecordArray): MutableList<InformationRegisterRecord> {
        // The loaded array uses keyLayout, and its index copies the set's filter values so load
        // reads the records this write covers.
        val existingArray = InformationRegisterRecordArray(
            recordSet.type,
            keyLayout,
            recordSet.metadata
        )
        existingArray.index.setValues(recordSet.index.getValues())

        manager.load(existingArray)

        val allRecords = ArrayList<InformationRegisterRecord>(recordSet.recordList.size + existingArray.recordList.size)
        allRecords.addAll(recordSet.recordList)
        allRecords.addAll(existingArray.recordList)

        // Any group returned by groupByKey aborts the write with
        // InformationRegisterNotUniqueRecordException for the first group's index; nothing has
        // been deleted at that point.
        val duplicates = manager.groupByKey(allRecords)
        if (duplicates.isNotEmpty()) {
            throw InformationRegisterNotUniqueRecordException(duplicates[0].index)
        }

        allRecords.sortWith(fullComparator)
        return allRecords
    }

    /**
     * The step order matters. Slices are read before any change, and deleted records are handled
     * and removed. Ends are then assigned to the new records and refined from later stored
     * periods. Preceding slices are closed at the period, and only then are the new records
     * inserted.
     */
    private fun writePeriod(recordSet: InformationRegisterRecordArray, replacing: Boolean) {
        // The period item must be used and occur exactly once, or check or single throws; its
        // value is the period every later step works on.
        val period = recordSet.index.items.asSequence()
            .filter { sel -> sel.names == periodField.names() }
            .onEach { sel -> check(sel.isUsed) }
            .single()
            .value

        val recordsInfo = buildChangeMap(recordSet, period)
        processDeleted(recordSet, recordsInfo, replacing)
        applyPeriodEnds(recordsInfo)
        collectNextPeriods(recordsInfo, period)
        updatePreviousPeriods(recordsInfo.values, period)
        plainWriter.insertRecords(recordSet.recordList)
    }

    // Reads the stored records whose validity interval covers the given period
    private fun selectSlices(filter: RecordSetFilter, period: Any): List<SliceRecordData> {
        // Column 0 is the record key and column 1 the period end, matching the row mapping at the
        // end of the method.
        val items = mutableListOf<ExpressionSelectListItem>()
        val defaultTableAlias = InformationRegisterQueryUtils.getDefaultTableAlias()
        items += ExpressionSelectListItem(
            FieldExpression(defaultTableAlias, ShortNameUtil.fromQName(StandardAttributeNames.RECORD_KEY_ATTRIBUTE_NAME.en())),
            ShortName.unqualified(StandardAttributeNames.RECORD_KEY_ATTRIBUTE_NAME.en().fullName)
        )
        items += ExpressionSelectListItem(
            FieldExpression(defaultTableAlias, ShortNameUtil.fromQName(StandardAttributeNames.PERIOD_END_ATTRIBUTE_NAME.en())),
            ShortName.unqualified(StandardAttributeNames.PERIOD_END_ATTRIBUTE_NAME.en().fullName)
        )
        val parameters = QueryParameters()
        val filterExpressions = InformationRegisterQueryUtils.buildFilterExpressions(
            parameters,
            filter,
            false
        )

        // One parameter serves both bounds, Period < p <= PeriodEnd, selecting records that
        // started before p and are still valid at p. Example: with p = Mar, records Jan..Mar and
        // Jan..max match, but one starting at Mar does not.
        val periodParameterName = parameters.add(period)
        filterExpressions += CompareExpression(
            CompareOperator.LESS,
            FieldExpression(defaultTableAlias, ShortNameUtil.fromQName(StandardAttributeNames.PERIOD_FIELD_NAME.en())),
            ParameterExpression(periodParameterName),
            true
        )
        filterExpressions += CompareExpression(
            CompareOperator.LESS_OR_EQ,
            ParameterExpression(periodParameterName),
            FieldExpression(defaultTableAlias, ShortNameUtil.fromQName(StandardAttributeNames.PERIOD_END_ATTRIBUTE_NAME.en())),
            true
        )
        val selectStatement = InformationRegisterQueryUtils.buildSelectStatement(
            view,
            items,
            whereExpression = LogicalMultiExpression.Description.create(LogicalOperator.AND, filterExpressions)
        )

        // The query runs in privileged mode; both the mode and the row set are closed by use once
        // the rows are mapped.
        return accessControlService.privilegedMode().use {
            executor.executeQuery(selectStatement, HostParameterContainer.from(parameters.values)).use { rowSet ->
                rowSet.map { row ->
                    SliceRecordData(row.get(0) as InformationRegisterRecordKey, row.get(1))
                }
            }
        }
    }

    /**
     * Builds one entry per dimension value set, pairing the covering slice with the new record.
     * The LinkedHashMap keeps slice keys first, in query order, followed by keys that only have a
     * new record.
     */
    private fun buildChangeMap(
        recordSet: InformationRegisterRecordArray,
        period: Any
    ): MutableMap<RecordKeyNoPeriod, SliceRecordChange> {
        val virtualSlices = selectSlices(recordSet.index, period)
        val recordsInfo = LinkedHashMap<RecordKeyNoPeriod, SliceRecordChange>()
        for (slice in virtualSlices) {
            // Keys drop the period, so a slice that started before the period matches the new
            // record written at the period.
            recordsInfo[RecordKeyNoPeriod(valueComparator, slice.key)] = SliceRecordChange(slice)
        }
        for (record in recordSet.recordList) {
            val keyNoPeriod = RecordKeyNoPeriod(valueComparator, record.recordKey)
            val change = recordsInfo.getOrPut(keyNoPeriod) {
                SliceRecordChange()
            }
            // Two new records with equal dimension values in one set fail here with
            // IllegalStateException.
            check(change.record == null)
            change.record = record
        }
        // A slice with no new record that does not end at the period has no stored record there
        // to remove, so nothing of it changes.
        recordsInfo.values.removeIf { it.record == null && it.slice!!.periodEnd != period }
        return recordsInfo
    }

    // Extends the previous slice over each deleted record
    private fun processDeleted(
        recordSet: InformationRegisterRecordArray,
        recordsInfo: Map<RecordKeyNoPeriod, SliceRecordChange>,
        replacing: Boolean
    ) {
        // Without replacing, no slice is extended and plainWriter.delete is not called.
        if (!replacing) {
            return
        }
        // DELETED entries are slices with no new record that end exactly at the period, so the
        // stored record starting at the period with those dimensions is the one being removed.
        val deleted = recordsInfo.values
            .asSequence()
            .filter { r -> r.state == RecordState.DELETED }
            .map { r -> r.slice!!.key }
            .toList()
        if (deleted.isNotEmpty()) {
            val parameters = QueryParameters()
            val keyFields = keyLayout.fields()
            // Self join: Prev is the slice and Curr is the stored record with the same dimensions
            // whose Period equals Prev's period end.
            val joinConditions = keyFields.asSequence()
                .filter { !InformationRegisterQueryUtils.isPeriodField(it) }
                .map { field ->
                    CompareExpression(
                        CompareOperator.EQ,
                        FieldExpression(
                            prevAlias,
                            ShortNameUtil.fromQName(field.names().en())
                        ),
                        FieldExpression(
                            currAlias,
                            ShortNameUtil.fromQName(field.names().en())
                        ),
                        true
                    )
                }.toMutableList()
            joinConditions.add(
                CompareExpression(
                    CompareOperator.EQ,
                    FieldExpression(prevAlias, ShortNameUtil.fromQName(periodEndField.names().en())),
                    FieldExpression(currAlias, ShortNameUtil.fromQName(periodField.names().en())),
                    true
                )
            )
            val setPeriodField = ShortNameUtil.fromQName(StandardAttributeNames.PERIOD_END_ATTRIBUTE_NAME.en())
            // Prev takes over Curr's period end. Example: with stored A Jan..Mar and Mar..Jun,
            // removing Mar turns the first record into Jan..Jun.
            val updateSetClauses = mutableListOf<ISetFieldValue>(
                SetExpressionsFieldValue(
                    setPeriodField,
                    FieldExpression(currAlias, ShortNameUtil.fromQName(StandardAttributeNames.PERIOD_END_ATTRIBUTE_NAME.en()))
                )
            )

            val updateSourceFrom = mutableListOf<IFromListItem>(
                JoinFromListItem(
                    NamedFromListItem(view.getName(), prevAlias),
                    NamedFromListItem(view.getName(), currAlias),
                    JoinType.INNER,
                    LogicalMultiExpression.Description.create(LogicalOperator.AND, joinConditions)
                )
            )

            // The update is restricted to the deleted slice keys, passed as a single list
            // parameter.
            val deleteCondition = InListExpression(
                FieldExpression(
                    prevAlias,
                    ShortNameUtil.fromQName(StandardAttributeNames.RECORD_KEY_ATTRIBUTE_NAME.en())
                ),
                mutableListOf<IExpression>(ParameterExpression(parameters.add(deleted))),
                false,
                false
            )
            val updateStatement = UpdateStatement(
                null, prevAlias, updateSetClauses, updateSourceFrom, deleteCondition
            )

            accessControlService.privilegedMode().use {
                val updateCount = executor.executeDml(updateStatement, HostParameterContainer.from(parameters.values))
                // Each deleted slice must update exactly one row; any other count fails the check
                // with IllegalStateException.
                check(updateCount == deleted.size) {
                    "Expected to update ${deleted.size} but updated $updateCount"
                }
            }
        }
        // Runs after the extension because the join above reads the Curr rows at the period, which
        // must still be present at that point.
        plainWriter.delete(recordSet)
    }

    /**
     * Sets a first period end on each new record according to its state. UPDATED and
     * INSERTED_FIRST records get the maximum date, which collectNextPeriods may later shorten.
     */
    private fun applyPeriodEnds(recordsInfo: Map<RecordKeyNoPeriod, SliceRecordChange>) {
        for (r in recordsInfo.values.asSequence()) {
            when (r.state) {
                RecordState.SLICE_ONLY, RecordState.DELETED -> {}
                RecordState.UPDATED -> {
                    val periodEnd = r.slice!!.periodEnd
                    val record = r.record!!
                    val period = record.getFieldValue(periodField)
                    // UPDATED means the slice ends where the new record starts, so the stored
                    // record at that period is replaced; the check enforces the equality.
                    check(periodEnd == period)
                    record.setFieldValue(periodEndField, DateTimeUtil.getMaxValue(periodicity.periodType!!))
                }

                RecordState.INSERTED_FIRST -> {
                    r.record!!.setFieldValue(periodEndField, DateTimeUtil.getMaxValue(periodicity.periodType!!))
                }

                // The new record splits the slice and inherits its old end. Example: slice
                // Jan..Jun plus a new Mar record gives Mar..Jun, and updatePreviousPeriods then
                // cuts the slice to Jan..Mar.
                RecordState.INSERTED_AFTER -> {
                    r.record!!.setFieldValue(
                        periodEndField,
                        r.slice!!.periodEnd
                    )
                }
            }
        }
    }

    // Closes the slices that precede newly inserted records at the written period
    private fun updatePreviousPeriods(records: Collection<SliceRecordChange>, period: Any) {
        val parameters = QueryParameters()
        // Only INSERTED_AFTER slices are cut, because UPDATED slices already end at the period.
        val beforeInserted = records.asSequence()
            .filter { r -> r.state == RecordState.INSERTED_AFTER }.map { r -> r.slice!!.key }.toList()
        if (beforeInserted.isEmpty()) {
            return
        }
        val tableName = view.getName()
        // Sets PeriodEnd to the period, passed as a host constant, for every listed record key;
        // the from list stays empty.
        val updateSetClauses = mutableListOf<ISetFieldValue>(
            SetExpressionsFieldValue(
                ShortName.fromQName(StandardAttributeNames.PERIOD_END_ATTRIBUTE_NAME.en()),
                ConstantExpression.host(period)
            )
        )
        val updateSourceFrom = mutableListOf<IFromListItem>()
        val recordKeyField = FieldExpression(null, ShortName.fromQName(StandardAttributeNames.RECORD_KEY_ATTRIBUTE_NAME.en()))
        val updateCondition = InListExpression(
            recordKeyField,
            mutableListOf<IExpression>(ParameterExpression(parameters.add(beforeInserted))),
            false,
            false
        )
        val updateStatement = UpdateStatement(tableName, null, updateSetClauses, updateSourceFrom, updateCondition)

        // The affected row count must equal the number of listed keys, or the check throws
        // IllegalStateException.
        val updateCount = executor.executeDml(updateStatement, HostParameterContainer.from(parameters.values))
        check(beforeInserted.size == updateCount) {
            "Expected to update ${beforeInserted.size} but updated $updateCount"
        }
    }

    // Finds, for each written record, the nearest later period of the same dimensions
    private fun collectNextPeriods(
        recordsInfo: Map<RecordKeyNoPeriod, SliceRecordChange>,
        period: Any
    ) {
        // The temp table is created inside a scope that use closes at the end of this block.
        tempTablesManager.createTempTablesScope().use { tmpScope ->
            val periodName = ShortNameUtil.fromQName(StandardAttributeNames.PERIOD_FIELD_NAME.en())
            // Temp table columns are the view's key fields minus the period, matched by name.
            val dimensions = view.getKeyFields().asSequence()
                .filter { field -> field.name != periodName }

            val fields = dimensions
                .map { field -> TableFieldMapper(field) }
                .toList()
            executor.createTempTable(
                tmpScope,
                tempTableName,
                fields
            )

            // Insert parameters are named after the keyLayout dimension fields;
            // RecordKeyNoPeriod.data holds values in the same layout order, so index n lines up
            // with data[n].
            val dimensionFields = keyLayout.fields().asSequence()
                .withIndex()
                .filter { (_, field) -> !InformationRegisterQueryUtils.isPeriodField(field) }
            val keyFieldsToInsert = dimensionFields
                .map { (_, field) -> ShortNameUtil.fromQName(field.names().en()) }
                .toMutableList()
            val insertValues = dimensionFields
                .map { (_, field) -> ParameterExpression(ShortNameUtil.fromQName(field.names().en())) }
                .toMutableList<IExpression>()
            val fillTempTableStatement = InsertValuesStatement(
                tempTableName,
                keyFieldsToInsert,
                insertValues
            )
            // Only INSERTED_FIRST and UPDATED entries need a lookup, since INSERTED_AFTER takes
            // its end from the slice; each adds one temp table row.
            val addInitialDataBatch = recordsInfo.asSequence()
                .filter { (_, d) ->
                    d.state == RecordState.INSERTED_FIRST
                            || d.state == RecordState.UPDATED
                }
                .map { (key, _) -> key.data }
                .map { data ->
                    HostParameterContainer.from(
                        dimensionFields
                            .mapIndexed { n, (_, field) -> ShortNameUtil.fromQName(field.names().en()) to data[n] }
                            .toMap()
                    )
                }
                .toList()

            executor.executeDmlBatch(tmpScope, fillTempTableStatement, addInitialDataBatch)

            // Select list: the view's dimension columns, then MIN of Period over stored rows that
            // join to the temp table and lie after the period.
            val additionalSelectFields = dimensions
                .map { field ->
                    ExpressionSelectListItem(
                        FieldExpression(
                            InformationRegisterQueryUtils.getDefaultTableAlias(),
                            field.name
                        ),
                        field.name
                    )
                }.toMutableList()
            additionalSelectFields += ExpressionSelectListItem(
                UnaryAggregateExpression(
                    UnaryAggregateFunction.MIN,
                    FieldExpression(
                        InformationRegisterQueryUtils.getDefaultTableAlias(),
                        periodName
                    ),
                    false
                ),
                ShortName.unqualified(periodName.fullName)
            )
            val join = JoinFromListItem(
                NamedFromListItem(view.getName(), InformationRegisterQueryUtils.getDefaultTableAlias()),
                NamedFromListItem(tempTableName, tempTableAlias),
                JoinType.INNER,
                LogicalMultiExpression.Description.create(
                    LogicalOperator.AND,
                    dimensions.map { field ->
                        CompareExpression(
                            CompareOperator.EQ,
                            FieldExpression(
                                InformationRegisterQueryUtils.getDefaultTableAlias(),
                                field.name
                            ),
                            FieldExpression(
                                tempTableAlias,
                                field.name
                            ),
                            true
                        )
                    }.toMutableList()
                )
            )
            val parameters = QueryParameters()
            // Example: writing dimension A at Mar, with stored A records at Jun and Sep, yields
            // Jun, so the new record ends at Jun. With no later record, no row matches and the
            // maximum date set by applyPeriodEnds remains.
            val selectStatement = InformationRegisterQueryUtils.buildSelectStatement(
                view,
                additionalSelectFields,
                mutableListOf<IFromListItem?>(join),
                CompareExpression(
                    CompareOperator.GREATER,
                    FieldExpression(
                        InformationRegisterQueryUtils.getDefaultTableAlias(),
                        periodName
                    ),
                    ParameterExpression(parameters.add(period)),
                    true
                ),
                dimensions.map { field ->
                    FieldExpression(
                        tempTableAlias,
                        field.name
                    )
                }.toMutableList()
            )
            accessControlService.privilegedMode().use {
                executor.executeQuery(
                    tmpScope,
                    selectStatement,
                    HostParameterContainer.from(parameters.values)
                ).use {
                    for (row in it) {
                        // The first keyLayout size minus one columns, read in view key order,
                        // rebuild the map key; getValue throws if a row matches no entry.
                        val record = recordsInfo.getValue(
                            RecordKeyNoPeriod(
                                valueComparator,
                                Array(keyLayout.fields().size - 1) { i -> row.get(i) })
                        )
                        check(
                            record.state == RecordState.INSERTED_FIRST
                                    || record.state == RecordState.UPDATED
                        )
                        // The MIN column is the last select item.
                        record.record!!.setFieldValue(periodEndField, row.get(additionalSelectFields.lastIndex))
                    }
                }
            }
        }
    }

    /**
     * key is the stored record's key and periodEnd its stored period end, both as read by
     * selectSlices.
     */
    data class SliceRecordData(val key: InformationRegisterRecordKey, val periodEnd: Any)

    /**
     * Pairs the slice covering the period with the new record of the same dimensions. state is
     * recomputed on each read from which of the two are present.
     */
    inner class SliceRecordChange(var slice: SliceRecordData? = null, var record: InformationRegisterRecord? = null) {
        val state: RecordState
            get() {
                // buildChangeMap always fills at least one of the two; an entry with neither fails
                // here.
                check(slice != null || record != null)
                return if (slice != null && record == null) {
                    // An open slice (ending at the maximum date) with no new record is left as it
                    // is. An unmatched slice ending at the period counts as DELETED.
                    if (slice!!.periodEnd == DateTimeUtil.getMaxValue(periodicity.periodType!!)) {
                        RecordState.SLICE_ONLY
                    } else {
                        RecordState.DELETED
                    }
                } else if (slice == null && record != null) {
                    RecordState.INSERTED_FIRST
                } else if (slice != null && record != null) {
                    val period = record!!.getFieldValue(periodField)
                    val periodEnd = slice!!.periodEnd
                    // A slice ending at the new record's period means a stored record starts
                    // there, and the new record replaces it.
                    if (periodEnd == period) {
                        RecordState.UPDATED
                    } else {
                        // Otherwise the slice must end after the new record's period, so the new
                        // record falls inside it.
                        check(
                            DateTimeUtil.compare(
                                periodicity.periodType!!, periodEnd, period
                            ) > 0
                        )
                        RecordState.INSERTED_AFTER
                    }
                } else {
                    throw IllegalStateException()
                }
            }
    }

    /**
     * Classification of one change map entry; SliceRecordChange.state decides which value applies.
     */
    enum class RecordState {
        DELETED,
        UPDATED,
        INSERTED_FIRST,
        INSERTED_AFTER,
        SLICE_ONLY
    }

    /**
     * Holds the dimension values of a key without its period, compared through valueComparator so
     * it can act as a hash map key.
     */
    class RecordKeyNoPeriod(
        private val valueComparator: ValueComparator,
        val data: Array<Any>
    ) {

        constructor(valueComparator: ValueComparator, key: InformationRegisterRecordKey) : this(
            valueComparator, extractKeyData(key)
        )

        /**
         * Arrays of different lengths fail the check with IllegalStateException instead of
         * returning false.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as RecordKeyNoPeriod

            check(other.data.size == data.size)
            for (i in data.indices) {
                if (!valueComparator.areEqual(data[i], other.data[i])) {
                    return false
                }
            }
            return true
        }

        /**
         * Polynomial hash over valueComparator.hashOf; it agrees with equals only as far as hashOf
         * agrees with areEqual.
         */
        override fun hashCode(): Int {
            var result = 0
            for (d in data) {
                result = result * 31 + valueComparator.hashOf(d)
            }
            return result
        }

        /**
         * Byte arrays print their contents instead of their identity.
         */
        override fun toString(): String = data.joinToString(prefix = "[", postfix = "]", transform = { value ->
            when (value) {
                is ByteArray -> value.contentToString()
                else -> Objects.toString(value)
            }
        })

        companion object {
            // Shared empty result for keys that carry no dimension values.
            private val EMPTY_DATA = arrayOf<Any>()

            // Values of all key fields except the period, in layout order
            private fun extractKeyData(key: InformationRegisterRecordKey): Array<Any> {
                // A key layout with a single field yields no values, so the shared empty array is
                // returned.
                if (key.layout.fields().size == 1) {
                    return EMPTY_DATA
                }
                val dataProvider = key.layout.fields().asSequence()
                    .filter { field -> !InformationRegisterQueryUtils.isPeriodField(field) }
                    .map { field -> key.getFieldValue(field) }
                    .iterator()
                // Sized as field count minus one and filled from the filtered iterator, so the
                // layout is expected to hold exactly one period field.
                return Array(key.layout.fields().size - 1) {
                    dataProvider.next()
                }
            }
        }
    }

    companion object {
        /**
         * Aliases for the self join in processDeleted, where Prev is the slice being extended and
         * Curr the record at the period.
         */
        private val prevAlias = ShortName.unqualified("Prev")
        private val currAlias = ShortName.unqualified("Curr")

        /**
         * The same text names the temp table and serves as its alias in collectNextPeriods.
         */
        private const val dimensionValuesName = "DimensionValues"
        private val tempTableName = LongName.unqualified(dimensionValuesName)
        private val tempTableAlias = ShortName.unqualified(dimensionValuesName)

        fun getTempTableAlias(): ShortName = tempTableAlias

        /**
         * Lexicographic comparison: the first non-zero field result decides, and equal values or
         * an empty field list give 0.
         */
        private fun compareRecordFields(
            valueComparator: ValueComparator,
            fields: List<IStructureLayoutEx.Field>,
            a: InformationRegisterRecord,
            b: InformationRegisterRecord
        ) = fields.asSequence()
            .map { field -> valueComparator.compare(a.getFieldValue(field), b.getFieldValue(field)) }
            .firstOrNull { v -> v != 0 } ?: 0
    }
}
