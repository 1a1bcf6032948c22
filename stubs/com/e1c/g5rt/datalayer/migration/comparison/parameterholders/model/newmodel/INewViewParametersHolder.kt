// Stand-in for the host platform's holder of a new view's migration parameters.
package com.e1c.g5rt.datalayer.migration.comparison.parameterholders.model.newmodel

import com._1c.dmf.comparator.parametersholders.model.newmodel.INewEntityParametersHolder
import com.e1c.g5.datalayer.views.ITableView
import com.e1c.g5rt.datalayer.migration.comparison.parameterholders.IColumnG5ParametersHolder

interface INewViewParametersHolder : IColumnG5ParametersHolder<ITableView>, INewEntityParametersHolder {
    val view: ITableView
}
