/*
 * Builds a migration conversion for an information register's period field. When the periodicity
 * changes to a coarser one of month or above, the old stored value is wrapped in a period-start
 * function for the new periodicity. The DI container picks up this object. convertCondition
 * decides whether the converter applies. getConvertExpression then delegates to buildPeriodStart,
 * which reads the new periodicity from the field parameters and wraps a deep copy of the old
 * expression.
 */
package com.e1c.g5rt.appengine.informationregister.runtime.migration

import com._1c.dmf.comparator.converters.ConverterPriority
import com._1c.dmf.comparator.predicates.CommonPredicates
import com._1c.dmf.comparator.predicates.IPredicate
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.value.DateTimePeriod
import com.e1c.g5.treesql.ast.misc.IDeepCopyable
import com.e1c.g5.treesql.ast.sealDeep
import com.e1c.g5.treesql.lang.functions.datetime.DateTimePeriodStartFunctionExpression
import com.e1c.g5rt.appengine.core.commons.di.DiComponent
import com.e1c.g5rt.appengine.core.entity.runtime.migration.FieldMigrationPredicates
import com.e1c.g5rt.appengine.core.entity.runtime.migration.fields.FieldConverter
import com.e1c.g5rt.appengine.informationregister.common.rtmetadata.InformationRegisterPeriodMetadata.Periodicity
import com.e1c.g5rt.datalayer.migration.comparison.contexts.IFieldComparisonContext
import com.e1c.g5rt.datalayer.migration.comparison.model.ConfigurationMigrationModel
import com.e1c.g5rt.datalayer.migration.comparison.parameterholders.model.newmodel.INewFieldParametersHolder

/**
 * Converter for period start in periodic registers
 */
@DiComponent
object PeriodStartConverter : FieldConverter {

    /**
     * Field matches, periodicity has become coarser and is month or coarser
     */
    override val convertCondition: IPredicate<in INewFieldParametersHolder, ConfigurationMigrationModel, in IFieldComparisonContext>
        get() {
            val isPeriodStart = FieldMigrationPredicates.periodFieldPredicate()
            // Compares periodicity ordinals: the old field's value must be strictly less than the
            // new field's, so an unchanged periodicity does not match.
            val isPeriodicityCoarsened = CommonPredicates.lt(FieldMigrationPredicates.oldPointer(PeriodicityPredicates.createPeriodicityPointer()), PeriodicityPredicates.createPeriodicityPointer())
            val isPeriodicityMonthOrCoarser = PeriodicityPredicates.monthOrCoarserPredicate()
            // All three parts must hold, and a new predicate tree is built on every read of this
            // property.
            return CommonPredicates.and(isPeriodStart, isPeriodicityCoarsened, isPeriodicityMonthOrCoarser)
        }

    override fun getConvertExpression(
        context: IFieldComparisonContext,
        old: IExpression,
        attr: INewFieldParametersHolder
    ): IExpression {
        return buildPeriodStart(context, old, attr)
    }

    /**
     * @return functionExpression for truncating values regarding the given periodicity
     */
    fun buildPeriodStart(
        context: IFieldComparisonContext,
        argument: IExpression,
        attr: INewFieldParametersHolder
    ): IExpression {
        // Reads the new periodicity from attr, and !! throws if the pointer yields null; for
        // example, a new periodicity of QUARTER yields DateTimePeriod.QUARTER.
        val period = when (PeriodicityParameters.periodicityPointer.value(context, attr)!!) {
            // These periodicities have no period-start mapping here, so reaching this branch fails
            // instead of producing an expression.
            Periodicity.DAY, Periodicity.SECOND, Periodicity.NON_PERIODIC -> throw IllegalStateException()
            Periodicity.MONTH -> DateTimePeriod.MONTH
            Periodicity.QUARTER -> DateTimePeriod.QUARTER
            Periodicity.YEAR -> DateTimePeriod.YEAR
        }

        // The old expression is deep-copied so the new function node does not share it. An
        // argument that is not IDeepCopyable fails the cast, and the finished tree is passed to
        // sealDeep.
        return sealDeep(DateTimePeriodStartFunctionExpression(period, (argument as IDeepCopyable).deepCopyRaw(false) as IExpression).apply {
            setExtensionCall(true)
        }) as IExpression
    }

    override val priority: ConverterPriority
        get() = ConverterPriority.POST
}
