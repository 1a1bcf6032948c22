// Stand-in for the host platform's query executor and temporary tables, running on an embedded H2 connection.
package com.e1c.g5.treesql.execution

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.views.IViewProvider
import com.e1c.g5.datalayer.views.ITableView
import com.e1c.g5.datalayer.views.impl.TableFieldData
import com.e1c.g5.treesql.ast.statements.IDmlStatement
import com.e1c.g5.treesql.ast.statements.SelectStatement
import com.e1c.g5.treesql.parameters.IHostParameterContainer
import com.e1c.g5rt.types.struct.layout.IStructureLayoutExProvider
import java.sql.Connection
import java.sql.PreparedStatement
import java.sql.SQLException
import java.sql.Statement

// Runs every statement on the given connection inside whatever transaction the connection is in.
class H2TreeSqlExecutor(
    val connection: Connection,
    private val viewProvider: IViewProvider,
    private val layoutProvider: IStructureLayoutExProvider,
) : ITreeSqlExecutor, ITreeSqlConnectionTempTablesManager {

    // Temporary tables are created once per name and column set and reused: dropping a table in H2
    // would commit the open transaction, emptying one does not.
    private val freeTempTables = HashMap<String, ArrayDeque<String>>()
    private var tempTableCounter = 0

    override fun executeQuery(statement: SelectStatement, parameters: IHostParameterContainer): ITreeSqlRowSet =
        query(null, statement, parameters)

    override fun executeQuery(
        scope: ITreeSqlTempTablesScope,
        statement: SelectStatement,
        parameters: IHostParameterContainer,
    ): ITreeSqlRowSet = query(ownScope(scope), statement, parameters)

    override fun executeDml(statement: IDmlStatement, parameters: IHostParameterContainer): Int {
        val sql = renderer(null, parameters).dml(statement)
        return run(sql.text) { ps ->
            bindAll(ps, sql.binds)
            ps.executeUpdate()
        }
    }

    override fun executeDmlBatch(statement: IDmlStatement, parameters: List<IHostParameterContainer>): Int =
        batch(null, statement, parameters)

    override fun executeDmlBatch(
        scope: ITreeSqlTempTablesScope,
        statement: IDmlStatement,
        parameters: List<IHostParameterContainer>,
    ): Int = batch(ownScope(scope), statement, parameters)

    override fun createTempTable(scope: ITreeSqlTempTablesScope, name: LongName, fields: List<TableFieldData>) {
        val own = ownScope(scope)
        require(fields.map { it.name }.toSet().size == fields.size) { "Duplicate fields in temporary table ${name.fullName}" }
        val columns = H2Values.columnDefinitions(fields)
        val signature = name.fullName + "\u0000" + columns
        val physical = freeTempTables[signature]?.removeFirstOrNull() ?: run {
            val created = H2Values.quote("${name.fullName}#tmp${++tempTableCounter}")
            execute("CREATE LOCAL TEMPORARY TABLE $created ($columns) TRANSACTIONAL")
            created
        }
        execute("DELETE FROM $physical")
        own.add(name, H2TempTable(physical, signature, fields))
    }

    override fun createTempTablesScope(): ITreeSqlTempTablesScope = H2TempTablesScope(this)

    internal fun releaseTempTable(table: H2TempTable) {
        execute("DELETE FROM ${table.sqlName}")
        freeTempTables.getOrPut(table.signature) { ArrayDeque() }.addLast(table.sqlName)
    }

    private fun ownScope(scope: ITreeSqlTempTablesScope): H2TempTablesScope {
        require(scope is H2TempTablesScope && scope.executor === this) { "The scope belongs to another executor" }
        check(!scope.isClosed) { "The temporary tables scope is closed" }
        return scope
    }

    private fun source(scope: H2TempTablesScope?, name: LongName): Source {
        scope?.find(name)?.let { return Source(it.sqlName, it.fields, emptyList()) }
        val view = viewProvider.getView(name)
        require(view is ITableView) { "View ${name.fullName} is not a table view" }
        return Source(H2Values.quote(name.fullName), view.fields, view.keyFields)
    }

    private fun renderer(scope: H2TempTablesScope?, parameters: IHostParameterContainer) =
        H2SqlRenderer({ source(scope, it) }, layoutProvider, parameters)

    private fun query(scope: H2TempTablesScope?, statement: SelectStatement, parameters: IHostParameterContainer): ITreeSqlRowSet {
        val query = renderer(scope, parameters).select(statement)
        val rows = run(query.sql.text) { ps ->
            bindAll(ps, query.sql.binds)
            ps.executeQuery().use { rs ->
                val result = ArrayList<ITreeSqlRow>()
                while (rs.next()) {
                    var column = 1
                    val values = Array(query.readers.size) { i ->
                        val reader = query.readers[i]
                        reader.read(rs, column).also { column += reader.width }
                    }
                    result += H2Row(values)
                }
                result
            }
        }
        return H2RowSet(rows)
    }

    private fun batch(scope: H2TempTablesScope?, statement: IDmlStatement, parameters: List<IHostParameterContainer>): Int {
        // Parameter sets giving the same SQL text (an IN list of the same length) share one batch.
        val rendered = parameters.map { renderer(scope, it).dml(statement) }
        var total = 0
        var start = 0
        while (start < rendered.size) {
            val text = rendered[start].text
            var end = start
            while (end < rendered.size && rendered[end].text == text) end++
            total += run(text) { ps ->
                for (i in start until end) {
                    bindAll(ps, rendered[i].binds)
                    ps.addBatch()
                }
                ps.executeBatch().sumOf { if (it == Statement.SUCCESS_NO_INFO) 1 else maxOf(it, 0) }
            }
            start = end
        }
        return total
    }

    private fun bindAll(ps: PreparedStatement, binds: List<Any?>) {
        binds.forEachIndexed { i, value -> H2Values.bind(ps, i + 1, value) }
    }

    private fun <T> run(sql: String, action: (PreparedStatement) -> T): T =
        try {
            connection.prepareStatement(sql).use(action)
        } catch (e: SQLException) {
            throw translate(sql, e)
        }

    private fun execute(sql: String) {
        run(sql) { it.execute() }
    }

    private fun translate(sql: String, e: SQLException): RuntimeException =
        if (H2Values.isUniqueViolation(e)) {
            TreeSqlUniquenessViolationException("Unique key violated: ${e.message}", e)
        } else {
            IllegalStateException("Query failed: $sql: ${e.message}", e)
        }
}

internal class H2TempTable(val sqlName: String, val signature: String, val fields: List<TableFieldData>)

internal class H2TempTablesScope(val executor: H2TreeSqlExecutor) : ITreeSqlTempTablesScope {
    private val tables = LinkedHashMap<LongName, H2TempTable>()
    var isClosed = false
        private set

    fun add(name: LongName, table: H2TempTable) {
        require(!tables.containsKey(name)) { "Temporary table ${name.fullName} already exists in the scope" }
        tables[name] = table
    }

    fun find(name: LongName): H2TempTable? = tables[name]

    override fun close() {
        if (isClosed) return
        isClosed = true
        tables.values.forEach { executor.releaseTempTable(it) }
        tables.clear()
    }
}

private class H2Row(override val values: Array<Any>) : ITreeSqlRowUnsafe {
    override val size: Int
        get() = values.size

    override fun get(index: Int): Any = values[index]

    override fun toString(): String = values.contentToString()
}

private class H2RowSet(private val rows: List<ITreeSqlRow>) : ITreeSqlRowSet {
    override fun iterator(): Iterator<ITreeSqlRow> = rows.iterator()

    override fun close() {}
}
