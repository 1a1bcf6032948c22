// Stand-in for the host platform's pointer to a named migration parameter.
package com.e1c.g5rt.datalayer.migration.comparison.parameterholders

import com._1c.dmf.comparator.parametersholders.IParameterPointer
import com.e1c.g5rt.datalayer.migration.comparison.contexts.IG5ComparisonContext
import com.e1c.g5rt.datalayer.migration.comparison.model.ConfigurationMigrationModel

class NamedG5ParameterPointer<T> private constructor(val name: String) :
    IParameterPointer<IColumnG5ParametersHolder<*>, ConfigurationMigrationModel, IG5ComparisonContext, T> {

    override fun isPresent(context: IG5ComparisonContext, holder: IColumnG5ParametersHolder<*>): Boolean =
        holder.parameters[name] != null

    /** The parameter's value; null (whatever T is) when the holder lacks it. */
    @Suppress("UNCHECKED_CAST")
    override fun value(context: IG5ComparisonContext, holder: IColumnG5ParametersHolder<*>): T =
        holder.parameters[name] as T

    companion object {
        /** Null for a blank name. */
        fun <T> param(name: String): NamedG5ParameterPointer<T>? =
            if (name.isBlank()) null else NamedG5ParameterPointer(name)
    }
}
