/*
 * Builds a critical control that reports key-value duplicates after a view migration. The control
 * is built only when the holder has an information register pointer and the field migration
 * predicates match. createControl narrows its arguments to view types and hands them to
 * buildControl. buildControl takes the view's single migration and turns it into a grouped query
 * over the migrated row source. It then names the control after the entity and its joined key
 * field names.
 */
package com.e1c.g5rt.appengine.informationregister.runtime.migration

import com._1c.dmf.comparator.contexts.IEntityComparisonContext
import com._1c.dmf.comparator.predicates.CommonPredicates
import com._1c.dmf.comparator.predicates.IPredicate
import com._1c.dmf.comparator.parametersholders.model.newmodel.INewEntityParametersHolder
import com._1c.dmf.model.changes.Control
import com.e1c.g5.datalayer.views.ITableView
import com.e1c.g5.treesql.ast.sealDeep
import com.e1c.g5.treesql.ast.expressions.CompareExpression
import com.e1c.g5.treesql.ast.expressions.CompareOperator
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.aggregate.CountAllExpression
import com.e1c.g5.treesql.ast.expressions.related.ExpressionWithDirection
import com.e1c.g5.treesql.ast.expressions.value.ConstantExpression
import com.e1c.g5.treesql.ast.misc.OrderDirection
import com.e1c.g5.treesql.ast.statements.ExpressionSelectListItem
import com.e1c.g5.treesql.ast.statements.IFromListItem
import com.e1c.g5.treesql.ast.statements.RestrictionMode
import com.e1c.g5.treesql.ast.statements.SelectStatement
import com.e1c.g5.treesql.ast.statements.UnionPart
import com.e1c.g5.treesql.ast.statements.UnionType
import com.e1c.g5rt.appengine.core.commons.di.DiComponent
import com.e1c.g5rt.appengine.core.entity.runtime.migration.FieldMigrationPredicates
import com.e1c.g5rt.datalayer.migration.comparison.contexts.IViewComparisonContext
import com.e1c.g5rt.datalayer.migration.comparison.converters.IControlG5Converter
import com.e1c.g5rt.datalayer.migration.comparison.model.ConfigurationMigrationModel
import com.e1c.g5rt.datalayer.migration.comparison.model.ControlG5
import com.e1c.g5rt.datalayer.migration.comparison.model.MigrationG5
import com.e1c.g5rt.datalayer.migration.comparison.parameterholders.model.newmodel.INewViewParametersHolder
import com.e1c.g5rt.utils.common.LangAlias

/**
 * [IControlG5Converter] that creates a critical control checking that the key field values
 * of the migrated view stay unique.
 */
@DiComponent
object RecordUniquenessControlConverter : IControlG5Converter {

    /** Condition under which the uniqueness control is created. */
    override val convertCondition: IPredicate<in INewViewParametersHolder, ConfigurationMigrationModel, in IViewComparisonContext>
        get() = CommonPredicates.and(
            CommonPredicates.has(PeriodicityParameters.informationRegisterPointer),
            buildMigrationPredicate()
        )

    /**
     * Builds the field migration part of [convertCondition].
     */
    private fun buildMigrationPredicate(): IPredicate<INewViewParametersHolder, ConfigurationMigrationModel, IViewComparisonContext> = CommonPredicates.and(
        CommonPredicates.not(FieldMigrationPredicates.fieldsUnchanged()),
        CommonPredicates.or(
            FieldMigrationPredicates.firstBranch(
                CommonPredicates.and(
                    CommonPredicates.not(FieldMigrationPredicates.keysUnchanged()),
                    FieldMigrationPredicates.recordsUnchanged(),
                    CommonPredicates.not(FieldMigrationPredicates.fieldsReduced())
                ),
                CommonPredicates.hasItem(CommonPredicates.alwaysTrue())
            ),
            FieldMigrationPredicates.secondBranch(
                CommonPredicates.hasItem(FieldMigrationPredicates.changedFieldsPredicate())
            )
        )
    )

    /**
     * Builds a [ControlG5] based on context migration information.
     */
    fun buildControl(
        context: IViewComparisonContext,
        holder: INewViewParametersHolder
    ): ControlG5 {
        val view = holder.view
        // single() throws unless the view has exactly one migration, so this control only supports
        // one-to-one migrations.
        val migrations = context.getMigrations(view)
        @Suppress("UNCHECKED_CAST")
        val migration = migrations.single() as MigrationG5
        val entityName = view.getName(LangAlias.DEFAULT).fullName
        // The query uses the migration's expressions for each key field, so duplicates are found
        // in the data as it will look after migration, not as it looked before.
        val statement = buildSelectStatement(view, migration)
        // The entity name fills two arguments. The key field names are joined with joinToString's
        // default ", ", so keys Period and Recorder give "Period, Recorder".
        return ControlG5.criticalControl(
            CONTROL_NAME,
            entityName,
            statement,
            entityName,
            joinKeyFieldNames(view)
        )
    }

    /**
     * Builds the query that groups the migrated rows by key fields and selects the groups
     * having more than one row.
     */
    private fun buildSelectStatement(
        view: ITableView,
        migration: MigrationG5
    ): SelectStatement {
        // This is a lazy Sequence, so each terminal call below reruns the map. The select list,
        // the grouping list and the ordering list therefore each get their own deep copy of the
        // same expressions rather than sharing nodes. A key field with no attribute expression
        // fails the cast to IExpression.
        val keyFieldExpressions = view.keyFields.asSequence()
            .map {
                migration.getAttributeExpression(it)?.deepCopyRaw(true) as IExpression
            }
        return SelectStatement(
            mutableListOf(
                UnionPart(
                    RestrictionMode.ALLOWED,
                    false,
                    ConstantExpression.Description.number(DEFAULT_LIMIT),
                    keyFieldExpressions.map {
                        // Every key expression is selected, constants included, so each reported
                        // row shows the full key.
                        ExpressionSelectListItem(it, null)
                    }.toMutableList(),
                    null,
                    mutableListOf(migration.rowSource?.deepCopyRaw(true) as IFromListItem),
                    null,
                    keyFieldExpressions.filter {
                        // A constant has the same value in every row, so it cannot tell groups
                        // apart and is left out of grouping. For example, with keys Period and
                        // Ref, where Ref maps to a constant, grouping is by Period only. The
                        // ordering list below drops constants for the same reason.
                        it !is ConstantExpression
                    }.toMutableList(),
                    CompareExpression(
                        CompareOperator.GREATER,
                        CountAllExpression(),
                        ConstantExpression.Description.number(1),
                        true
                    ),
                    ArrayList()
                )
            ),
            mutableListOf(UnionType.ALL),
            keyFieldExpressions.filter { it !is ConstantExpression }
                .map { ExpressionWithDirection(it, OrderDirection.ASC) }.toMutableList(),
            null,
            null,
            ArrayList()
        ).sealDeep()
    }

    /** Joins key field names with the default separator. */
    private fun joinKeyFieldNames(view: ITableView): String =
        view.keyFields.joinToString(transform = { it.getName(LangAlias.DEFAULT).fullName })

    /**
     * The generic comparison types are cast to their view forms. An argument that is not a view
     * context or a view holder throws ClassCastException before any query is built.
     */
    override fun createControl(
        context: IEntityComparisonContext,
        holder: INewEntityParametersHolder
    ): Control = buildControl(context as IViewComparisonContext, holder as INewViewParametersHolder)

    /** Identifier of the control. */
    const val CONTROL_NAME = "RECORD_UNIQUENESS_CONTROL"

    /** Count passed to the union part of the query. */
    private const val DEFAULT_LIMIT = 5
}
