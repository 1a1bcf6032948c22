// Stand-in for the host platform's data-layer comparison context.
package com.e1c.g5rt.datalayer.migration.comparison.contexts

import com._1c.dmf.comparator.contexts.IEntityComparisonContext
import com.e1c.g5.datalayer.views.ITableView
import com.e1c.g5rt.datalayer.migration.comparison.model.ConfigurationMigrationModel
import com.e1c.g5rt.datalayer.migration.comparison.model.MigrationG5
import com.e1c.g5rt.datalayer.migration.comparison.parameterholders.IColumnG5ParametersHolder

interface IG5ComparisonContext : IEntityComparisonContext {
    val model: ConfigurationMigrationModel

    /** The old description's holder matching a new description's holder, null when there is none. */
    fun oldHolder(holder: IColumnG5ParametersHolder<*>): IColumnG5ParametersHolder<*>?

    fun getMigrations(view: ITableView): List<MigrationG5>
}
