// Stand-in for the host platform's predicates comparing an entity's old and new fields.
package com.e1c.g5rt.appengine.core.entity.runtime.migration

import com._1c.dmf.comparator.parametersholders.IParameterPointer
import com._1c.dmf.comparator.predicates.IPredicate
import com.e1c.g5.datalayer.views.IField
import com.e1c.g5.datalayer.views.ITableField
import com.e1c.g5.datalayer.views.ITableView
import com.e1c.g5.treesql.ast.expressions.value.FieldExpression
import com.e1c.g5rt.appengine.core.entity.common.EntityFields
import com.e1c.g5rt.datalayer.migration.comparison.contexts.IFieldComparisonContext
import com.e1c.g5rt.datalayer.migration.comparison.contexts.IG5ComparisonContext
import com.e1c.g5rt.datalayer.migration.comparison.contexts.IViewComparisonContext
import com.e1c.g5rt.datalayer.migration.comparison.model.ConfigurationMigrationModel
import com.e1c.g5rt.datalayer.migration.comparison.parameterholders.IColumnG5ParametersHolder
import com.e1c.g5rt.datalayer.migration.comparison.parameterholders.model.newmodel.INewFieldParametersHolder
import com.e1c.g5rt.datalayer.migration.comparison.parameterholders.model.newmodel.INewViewParametersHolder
import com.e1c.g5rt.utils.common.LangAlias

/**
 * View predicates compare the new view with the old view of the same table; field predicates compare a
 * new field with the old field of the same name. Only table columns count as fields.
 */
object FieldMigrationPredicates {

    fun periodFieldPredicate(): IPredicate<INewFieldParametersHolder, ConfigurationMigrationModel, IFieldComparisonContext> =
        IPredicate { _, holder -> holder.field.getName(LangAlias.EN).name == EntityFields.PERIOD.en().name }

    /** The same parameter read from the old description's holder; absent when there is no old holder. */
    @Suppress("UNCHECKED_CAST")
    fun <H : IColumnG5ParametersHolder<*>, M, C : IG5ComparisonContext, V> oldPointer(
        pointer: IParameterPointer<H, M, C, V>,
    ): IParameterPointer<H, M, C, V> = IParameterPointer.createParameterPointer(
        { context, holder ->
            val old = context.oldHolder(holder)
            old != null && pointer.isPresent(context, old as H)
        },
        { context, holder -> pointer.value(context, context.oldHolder(holder) as H) },
    )

    /** Same columns with the same types, each one carried over as it was. */
    fun fieldsUnchanged(): IPredicate<INewViewParametersHolder, ConfigurationMigrationModel, IViewComparisonContext> =
        IPredicate { context, holder ->
            val old = context.model.oldView(holder.view) ?: return@IPredicate false
            val oldColumns = columns(old)
            val newColumns = columns(holder.view)
            oldColumns.keys == newColumns.keys && newColumns.values.all { field ->
                field.typeDomain == oldColumns.getValue(field.name).typeDomain && isCarried(context, holder.view, field)
            }
        }

    /** Same key fields, in the same order, with the same types. */
    fun keysUnchanged(): IPredicate<INewViewParametersHolder, ConfigurationMigrationModel, IViewComparisonContext> =
        IPredicate { context, holder ->
            val old = context.model.oldView(holder.view) ?: return@IPredicate false
            old.keyFields.map { it.name to it.typeDomain } == holder.view.keyFields.map { it.name to it.typeDomain }
        }

    /** Each old row gives one new row: the only source of the migration is the old view itself. */
    fun recordsUnchanged(): IPredicate<INewViewParametersHolder, ConfigurationMigrationModel, IViewComparisonContext> =
        IPredicate { context, holder ->
            val old = context.model.oldView(holder.view) ?: return@IPredicate false
            val migrations = context.getMigrations(holder.view)
            migrations.size == 1 && migrations[0].source.name == old.name && migrations[0].rowSource != null
        }

    /** Some old column has no new column of the same name. */
    fun fieldsReduced(): IPredicate<INewViewParametersHolder, ConfigurationMigrationModel, IViewComparisonContext> =
        IPredicate { context, holder ->
            val old = context.model.oldView(holder.view) ?: return@IPredicate false
            !columns(holder.view).keys.containsAll(columns(old).keys)
        }

    /** The field is new, its type changed, or the migration computes it instead of carrying the old value. */
    fun changedFieldsPredicate(): IPredicate<INewFieldParametersHolder, ConfigurationMigrationModel, IFieldComparisonContext> =
        IPredicate { context, holder ->
            val old = context.oldHolder(holder)?.element as? IField
            old == null || old.typeDomain != holder.field.typeDomain || !isCarried(context, holder.view, holder.field)
        }

    /** The key structure branch: the view condition holds and the new view's key fields satisfy the second one. */
    fun firstBranch(
        viewCondition: IPredicate<in INewViewParametersHolder, ConfigurationMigrationModel, in IViewComparisonContext>,
        keyFieldsCondition: IPredicate<in Iterable<INewFieldParametersHolder>, ConfigurationMigrationModel, in IFieldComparisonContext>,
    ): IPredicate<INewViewParametersHolder, ConfigurationMigrationModel, IViewComparisonContext> =
        IPredicate { context, holder ->
            viewCondition.test(context, holder) &&
                keyFieldsCondition.test(context.fieldContext(), context.keyFieldHolders(holder.view))
        }

    /** The key values branch: the new view's key fields satisfy the condition. */
    fun secondBranch(
        keyFieldsCondition: IPredicate<in Iterable<INewFieldParametersHolder>, ConfigurationMigrationModel, in IFieldComparisonContext>,
    ): IPredicate<INewViewParametersHolder, ConfigurationMigrationModel, IViewComparisonContext> =
        IPredicate { context, holder -> keyFieldsCondition.test(context.fieldContext(), context.keyFieldHolders(holder.view)) }

    private fun columns(view: ITableView) = view.fields.filterIsInstance<ITableField>().associateBy { it.name }

    private fun isCarried(context: IG5ComparisonContext, view: ITableView, field: IField): Boolean {
        val expression = context.getMigrations(view).singleOrNull()?.getAttributeExpression(field)
        return expression is FieldExpression && expression.name == field.name
    }
}
