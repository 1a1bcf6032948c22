// Stand-in for the host platform's field converter SPI.
package com.e1c.g5rt.datalayer.migration.comparison.converters

import com._1c.dmf.comparator.converters.ConverterPriority
import com._1c.dmf.comparator.predicates.IPredicate
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5rt.datalayer.migration.comparison.contexts.IFieldComparisonContext
import com.e1c.g5rt.datalayer.migration.comparison.model.ConfigurationMigrationModel
import com.e1c.g5rt.datalayer.migration.comparison.parameterholders.model.newmodel.INewFieldParametersHolder

interface IFieldConverter {
    val convertCondition: IPredicate<in INewFieldParametersHolder, ConfigurationMigrationModel, in IFieldComparisonContext>

    fun getConvertExpression(context: IFieldComparisonContext, old: IExpression, attr: INewFieldParametersHolder): IExpression

    val priority: ConverterPriority
}
