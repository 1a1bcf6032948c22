// Stand-in for the host platform's migration comparison holders and context, built from an old and a new view.
package com.e1c.g5rt.datalayer.migration

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.views.IField
import com.e1c.g5.datalayer.views.ITableField
import com.e1c.g5.datalayer.views.ITableView
import com.e1c.g5rt.datalayer.migration.comparison.contexts.IFieldComparisonContext
import com.e1c.g5rt.datalayer.migration.comparison.contexts.IViewComparisonContext
import com.e1c.g5rt.datalayer.migration.comparison.model.ConfigurationMigrationModel
import com.e1c.g5rt.datalayer.migration.comparison.model.MigrationG5
import com.e1c.g5rt.datalayer.migration.comparison.parameterholders.IColumnG5ParametersHolder
import com.e1c.g5rt.datalayer.migration.comparison.parameterholders.model.newmodel.INewFieldParametersHolder
import com.e1c.g5rt.datalayer.migration.comparison.parameterholders.model.newmodel.INewViewParametersHolder

class OldViewHolder(override val element: ITableView, override val parameters: Map<String, Any?>) :
    IColumnG5ParametersHolder<ITableView>

class OldFieldHolder(override val element: IField, override val parameters: Map<String, Any?>) :
    IColumnG5ParametersHolder<IField>

class NewViewHolder(override val view: ITableView, override val parameters: Map<String, Any?>) :
    INewViewParametersHolder {
    override val element: ITableView
        get() = view
}

class NewFieldHolder(
    override val field: IField,
    override val view: ITableView,
    override val parameters: Map<String, Any?>,
) : INewFieldParametersHolder {
    override val element: IField
        get() = this.field
}

/** One context for the view and its fields; table columns only, matched by name. */
class MigrationContext(old: MigrationSide, new: MigrationSide) : IFieldComparisonContext, IViewComparisonContext {
    override val model = ConfigurationMigrationModel(listOf(old.view), listOf(new.view))

    private val oldViewHolder = OldViewHolder(old.view, old.parameters)
    val newViewHolder = NewViewHolder(new.view, new.parameters)

    private val oldFieldHolders: Map<ShortName, OldFieldHolder> =
        columns(old.view).associate { it.name to OldFieldHolder(it, old.parameters) }
    val newFieldHolders: Map<ShortName, NewFieldHolder> =
        columns(new.view).associate { it.name to NewFieldHolder(it, new.view, new.parameters) }

    private val migrations = HashMap<LongName, MigrationG5>()

    fun setMigration(view: ITableView, migration: MigrationG5) {
        migrations[view.name] = migration
    }

    override fun oldHolder(holder: IColumnG5ParametersHolder<*>): IColumnG5ParametersHolder<*>? = when {
        holder === newViewHolder -> oldViewHolder
        holder is NewFieldHolder && newFieldHolders[holder.field.name] === holder -> oldFieldHolders[holder.field.name]
        else -> null
    }

    override fun getMigrations(view: ITableView): List<MigrationG5> =
        listOfNotNull(migrations[view.name])

    override fun fieldContext(): IFieldComparisonContext = this

    override fun keyFieldHolders(view: ITableView): List<INewFieldParametersHolder> =
        if (view === newViewHolder.view) view.keyFields.mapNotNull { newFieldHolders[it.name] } else emptyList()

    companion object {
        fun columns(view: ITableView): List<ITableField> = view.fields.filterIsInstance<ITableField>()
    }
}
