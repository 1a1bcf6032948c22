// Stand-in for the host platform's control converter SPI.
package com.e1c.g5rt.datalayer.migration.comparison.converters

import com._1c.dmf.comparator.contexts.IEntityComparisonContext
import com._1c.dmf.comparator.parametersholders.model.newmodel.INewEntityParametersHolder
import com._1c.dmf.comparator.predicates.IPredicate
import com._1c.dmf.model.changes.Control
import com.e1c.g5rt.datalayer.migration.comparison.contexts.IViewComparisonContext
import com.e1c.g5rt.datalayer.migration.comparison.model.ConfigurationMigrationModel
import com.e1c.g5rt.datalayer.migration.comparison.parameterholders.model.newmodel.INewViewParametersHolder

interface IControlG5Converter {
    val convertCondition: IPredicate<in INewViewParametersHolder, ConfigurationMigrationModel, in IViewComparisonContext>

    fun createControl(context: IEntityComparisonContext, holder: INewEntityParametersHolder): Control
}
