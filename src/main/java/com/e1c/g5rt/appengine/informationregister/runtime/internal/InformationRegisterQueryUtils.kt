/*
 * Builds TreeSQL pieces for information register queries and reads register metadata.
 * buildWhereExpression and buildFilterExpressions turn the used items of a RecordSetFilter into
 * equality tests whose values go into a shared TreeSqlParameters. buildSelectStatement wraps those
 * tests in a one-part select. applyAccessControl runs the same filter-to-WHERE path for an access
 * check. A caller must pass the same TreeSqlParameters that later supplies the values, or the
 * parameter references will not match.
 */
package com.e1c.g5rt.appengine.informationregister.runtime.internal

import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.types.misc.ShortNameUtil
import com.e1c.g5.datalayer.views.INamedView
import com.e1c.g5.treesql.ast.expressions.AttributeExpression
import com.e1c.g5.treesql.ast.expressions.CompareExpression
import com.e1c.g5.treesql.ast.expressions.CompareOperator
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.logical.LogicalMultiExpression
import com.e1c.g5.treesql.ast.expressions.logical.LogicalOperator
import com.e1c.g5.treesql.ast.expressions.value.ConstantExpression
import com.e1c.g5.treesql.ast.expressions.value.FieldExpression
import com.e1c.g5.treesql.ast.expressions.value.ParameterExpression
import com.e1c.g5.treesql.ast.statements.IFromListItem
import com.e1c.g5.treesql.ast.statements.ISelectListItem
import com.e1c.g5.treesql.ast.statements.NamedFromListItem
import com.e1c.g5.treesql.ast.statements.RestrictionMode
import com.e1c.g5.treesql.ast.statements.SelectStatement
import com.e1c.g5.treesql.ast.statements.UnionPart
import com.e1c.g5.treesql.ast.statements.UnionType
import com.e1c.g5.treesql.lang.execution.ViewOperation
import com.e1c.g5rt.appengine.core.accesscontrol.runtime.AccessControlService
import com.e1c.g5rt.appengine.core.datalayer.runtime.treesql.TreeSqlParameters
import com.e1c.g5rt.appengine.core.entity.common.AccessControlEntity
import com.e1c.g5rt.appengine.core.entity.common.EntityFields
import com.e1c.g5rt.appengine.core.entity.common.StandardAttributeNames
import com.e1c.g5rt.appengine.core.entity.common.model.EntityMetadata
import com.e1c.g5rt.appengine.core.entity.common.rtmetadata.RuntimeEntityMetadata
import com.e1c.g5rt.appengine.core.rtmetadata.api.IRtMetadataProvider
import com.e1c.g5rt.appengine.informationregister.common.rtmetadata.InformationRegisterPeriodMetadata
import com.e1c.g5rt.appengine.informationregister.common.rtmetadata.InformationRegisterPeriodMetadata.Periodicity
import com.e1c.g5rt.appengine.informationregister.common.types.RegisterType
import com.e1c.g5rt.appengine.informationregister.runtime.InformationRegisterRecordArray
import com.e1c.g5rt.appengine.informationregister.runtime.RecordSetFilter
import com.e1c.g5rt.types.struct.layout.IStructureLayout

object InformationRegisterQueryUtils {

/**
 * Alias "T" that the default FROM item, the filter fields and the access check share, so that
 * field references resolve against the same table.
 */
@JvmField
val defaultTableAlias: ShortName = ShortName.unqualified("T")

fun getDefaultTableAlias(): ShortName = defaultTableAlias

/**
 * Metadata is looked up under a child of RuntimeEntityMetadata.MD_KEY for the record type; the
 * cast throws if the result is not EntityMetadata.
 */
fun getRecordMetadata(metadataProvider: IRtMetadataProvider, recordType: RegisterType): EntityMetadata {
    return metadataProvider.getRtMetadata(RuntimeEntityMetadata.MD_KEY.createChild(recordType)) as EntityMetadata
}

/**
 * Takes the first period property found; a register without one counts as NON_PERIODIC.
 */
fun resolvePeriodicity(metadata: EntityMetadata): Periodicity {
    return metadata.properties().asSequence()
        .filterIsInstance<InformationRegisterPeriodMetadata>()
        .firstOrNull()?.periodicity ?: Periodicity.NON_PERIODIC
}

/**
 * Each used filter item becomes "field = parameter", with its value added to parameters in item
 * order; the period item is dropped unless usePeriod is true.
 */
fun buildFilterExpressions(
    parameters: TreeSqlParameters,
    filter: RecordSetFilter,
    usePeriod: Boolean,
    tableAlias: ShortName? = defaultTableAlias,
    referenceField: ShortName? = null,
): MutableList<IExpression> {
    filter.checkInitialized()
    // Example: used items A=1 and B=2 with the default alias give T.A = parameter and T.B =
    // parameter, and add both values in that order.
    return filter.items.asSequence()
        .filter { item ->
            item.isUsed && (usePeriod || item.names != EntityFields.PERIOD)
        }
        .map { item ->
            CompareExpression(
                CompareOperator.EQ,
                makeFieldExpression(
                    referenceField, tableAlias,
                    ShortNameUtil.stdEnName(item.names.enName())
                ),
                ParameterExpression(parameters.add(item.value)), true
            )
        }
        .toMutableList()
}

/**
 * Always keeps the period item, unlike buildFilterExpressions with usePeriod false.
 */
fun buildWhereExpression(
    parameters: TreeSqlParameters,
    filter: RecordSetFilter,
    tableAlias: ShortName? = defaultTableAlias,
    referenceField: ShortName? = null,
): IExpression? {
    filter.checkInitialized()
    val filterExpressions = buildFilterExpressions(parameters, filter, true, tableAlias, referenceField)
    // No used items means no restriction, so null is returned instead of an empty AND.
    if (filterExpressions.isEmpty())
        return null
    return LogicalMultiExpression.Description.create(LogicalOperator.AND, filterExpressions)
}

/**
 * The default fromList is built at each call, so every call gets a fresh list with the view under
 * the default alias.
 */
fun buildSelectStatement(
    view: INamedView, selectItems: List<ISelectListItem?>,
    fromList: MutableList<IFromListItem?> = mutableListOf<IFromListItem?>(
        NamedFromListItem(
            view.name,
            defaultTableAlias
        )
    ),
    whereExpression: IExpression? = null, groupBy: MutableList<IExpression> = ArrayList(), havingExpression: IExpression? = null,
    limit: Int? = null
): SelectStatement {
    // A null limit leaves the row limit empty; otherwise it becomes a numeric constant, for
    // example 10 becomes the number constant 10.
    return SelectStatement(
        mutableListOf(
            UnionPart(
                RestrictionMode.ALLOWED, false,
                if (limit == null) null else ConstantExpression.Description.number(limit),
                selectItems, null, fromList, whereExpression, groupBy, havingExpression, ArrayList()
            )
        ),
        mutableListOf<UnionType?>(UnionType.ALL),
        ArrayList(),
        null, null,
        ArrayList()
    )
}

/**
 * Example: 3 gives the unqualified name "P3".
 */
fun parameterName(i: Int): ShortName = ShortName.unqualified("P$i")

fun applyAccessControl(accessControlService: AccessControlService, recordSet: InformationRegisterRecordArray, viewOperation: ViewOperation) {
    // A fresh parameter set keeps the WHERE expression's parameters and the values passed to
    // checkAccess in step.
    val accessControlParameters = TreeSqlParameters()
    // The filter comes from the record set's index, and the WHERE expression may be null when no
    // item is used. The cast throws if the record type is not an AccessControlEntity.
    accessControlService.checkAccess(
        recordSet.type.registerTypes().recordType() as AccessControlEntity,
        viewOperation,
        buildWhereExpression(accessControlParameters, recordSet.index),
        defaultTableAlias, accessControlParameters.parameterValues()
    )
}

private fun makeFieldExpression(
    referenceField: ShortName?, tableAlias: ShortName?,
    fieldName: ShortName
): IExpression {
    // Example: referenceField R and field X give attribute X of T.R; without R the result is T.X.
    return if (referenceField == null)
        FieldExpression(tableAlias, fieldName)
    else
        AttributeExpression(FieldExpression(tableAlias, referenceField), fieldName)
}

/**
 * Fields are matched by their names, not by position in the layout.
 */
fun isPeriodField(field: IStructureLayout.Field): Boolean {
    return field.names() == EntityFields.PERIOD
}

fun isRecorderField(field: IStructureLayout.Field): Boolean {
    return field.names() == EntityFields.RECORDER
}

fun isPeriodEndField(field: IStructureLayout.Field): Boolean {
    return field.names() == StandardAttributeNames.PERIOD_END_ATTRIBUTE_NAME
}
}
