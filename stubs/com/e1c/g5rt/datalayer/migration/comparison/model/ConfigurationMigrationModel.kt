// Stand-in for the host platform's configuration migration model.
package com.e1c.g5rt.datalayer.migration.comparison.model

import com.e1c.g5.datalayer.views.ITableView

/** The old and the new descriptions of the migrated views; a view keeps its table name. */
class ConfigurationMigrationModel(val oldViews: List<ITableView>, val newViews: List<ITableView>) {
    fun oldView(newView: ITableView): ITableView? =
        oldViews.firstOrNull { it.getName().fullName == newView.getName().fullName }
}
