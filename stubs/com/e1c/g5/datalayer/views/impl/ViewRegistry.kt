// Stand-in for the host platform's view catalogue: registered table views, each backed by an H2 table.
package com.e1c.g5.datalayer.views.impl

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.views.INamedView
import com.e1c.g5.datalayer.views.ITableField
import com.e1c.g5.datalayer.views.ITableView
import com.e1c.g5.datalayer.views.IViewProvider
import com.e1c.g5.treesql.execution.H2TreeSqlExecutor
import com.e1c.g5.treesql.execution.H2Values
import java.sql.Connection

class ViewRegistry(private val connection: Connection) : IViewProvider {
    private val views = LinkedHashMap<LongName, ITableView>()

    constructor(executor: H2TreeSqlExecutor) : this(executor.connection)

    // Creates the view's table: one column per table field, a unique key on the key fields.
    fun register(view: ITableView) {
        val name = view.name
        require(!views.containsKey(name)) { "View ${name.fullName} is already registered" }
        require(view.fields.any { it is ITableField }) { "View ${name.fullName} has no table fields" }
        connection.createStatement().use { it.execute("CREATE TABLE ${H2Values.quote(name.fullName)} ${H2Values.tableDefinition(view)}") }
        views[name] = view
    }

    // Serves a migrated table under its new view: the migration has already reshaped the table.
    fun replace(view: ITableView) {
        require(views.containsKey(view.name)) { "View ${view.name.fullName} is not registered" }
        views[view.name] = view
    }

    override fun getView(name: LongName): INamedView =
        views[name] ?: throw NoSuchElementException("No view ${name.fullName}")
}
