// Stand-in for the host platform's holder of a described element's migration parameters.
package com.e1c.g5rt.datalayer.migration.comparison.parameterholders

/** A view or field of one description (old or new) with the named parameters of its owner. */
interface IColumnG5ParametersHolder<T> {
    val element: T

    val parameters: Map<String, Any?>
}
