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
        val columns = view.fields.filterIsInstance<ITableField>()
        require(columns.isNotEmpty()) { "View ${name.fullName} has no table fields" }
        val table = H2Values.quote(name.fullName)
        val ddl = StringBuilder("CREATE TABLE $table (").append(H2Values.columnDefinitions(columns))
        if (view.keyFields.isNotEmpty()) {
            ddl.append(", CONSTRAINT ").append(H2Values.quote(name.fullName + "#key")).append(" UNIQUE (")
                .append(view.keyFields.joinToString(", ") { H2Values.quote(it.name.fullName) }).append(")")
        }
        ddl.append(")")
        connection.createStatement().use { it.execute(ddl.toString()) }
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
