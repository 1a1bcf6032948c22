// Stand-in for the host platform's holder of a new field's migration parameters.
package com.e1c.g5rt.datalayer.migration.comparison.parameterholders.model.newmodel

import com.e1c.g5.datalayer.views.IField
import com.e1c.g5.datalayer.views.ITableView
import com.e1c.g5rt.datalayer.migration.comparison.parameterholders.IColumnG5ParametersHolder

interface INewFieldParametersHolder : IColumnG5ParametersHolder<IField> {
    val field: IField

    val view: ITableView
}
