// Stand-in for the host platform's view comparison context.
package com.e1c.g5rt.datalayer.migration.comparison.contexts

import com.e1c.g5.datalayer.views.ITableView
import com.e1c.g5rt.datalayer.migration.comparison.parameterholders.model.newmodel.INewFieldParametersHolder

interface IViewComparisonContext : IG5ComparisonContext {
    fun fieldContext(): IFieldComparisonContext

    /** Holders of the new view's key fields, in key order. */
    fun keyFieldHolders(view: ITableView): List<INewFieldParametersHolder>
}
