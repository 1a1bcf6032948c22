/*
 * Supplies predicate pieces over the register periodicity parameter, which PeriodStartConverter
 * combines into its convert condition. createPeriodicityPointer exposes the periodicity as its
 * enum ordinal, so old and new values can be compared as numbers. monthOrCoarserPredicate checks
 * the new field's periodicity. Both read the value through PeriodicityParameters only after a
 * presence check.
 */
package com.e1c.g5rt.appengine.informationregister.runtime.migration

import com._1c.dmf.comparator.parametersholders.IParameterPointer
import com._1c.dmf.comparator.predicates.IPredicate
import com.e1c.g5rt.appengine.informationregister.common.rtmetadata.InformationRegisterPeriodMetadata.Periodicity
import com.e1c.g5rt.datalayer.migration.comparison.contexts.IFieldComparisonContext
import com.e1c.g5rt.datalayer.migration.comparison.contexts.IG5ComparisonContext
import com.e1c.g5rt.datalayer.migration.comparison.model.ConfigurationMigrationModel
import com.e1c.g5rt.datalayer.migration.comparison.parameterholders.IColumnG5ParametersHolder
import com.e1c.g5rt.datalayer.migration.comparison.parameterholders.model.newmodel.INewFieldParametersHolder

object PeriodicityPredicates {

    fun createPeriodicityPointer(): IParameterPointer<IColumnG5ParametersHolder<*>, ConfigurationMigrationModel, IG5ComparisonContext, Int> {
        // The first lambda reports whether periodicity is present and the second returns its
        // ordinal, which follows the declaration order of Periodicity.
        return IParameterPointer.createParameterPointer(
            { context, ph -> isPeriodicityPresent(context, ph) },
            { context, ph -> periodicityOrdinal(context, ph) }
        )
    }

    /**
     * Check if the periodicity is present and bigger or equal month
     */
    fun monthOrCoarserPredicate(): IPredicate<INewFieldParametersHolder, ConfigurationMigrationModel, IFieldComparisonContext> {
        return IPredicate { context, holder -> isPeriodicityMonthOrCoarser(context, holder) }
    }

    private fun isPeriodicityPresent(
        context: IG5ComparisonContext,
        ph: IColumnG5ParametersHolder<*>
    ): Boolean {
        return PeriodicityParameters.periodicityPointer.isPresent(context, ph)
    }

    private fun periodicityOrdinal(context: IG5ComparisonContext, ph: IColumnG5ParametersHolder<*>): Int {
        // Called only through the pointer built above, whose presence lambda is meant to guard
        // this read.
        return PeriodicityParameters.periodicityPointer.value(context, ph).ordinal
    }

    private fun isPeriodicityMonthOrCoarser(
        context: IFieldComparisonContext,
        holder: INewFieldParametersHolder
    ): Boolean {
        // Kotlin enum comparison follows declaration order. An absent periodicity short-circuits
        // to false instead of reading the value.
        return PeriodicityParameters.periodicityPointer.isPresent(context, holder)
                && PeriodicityParameters.periodicityPointer.value(context, holder) >= Periodicity.MONTH
    }
}
