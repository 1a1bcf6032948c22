// Stand-in for the host platform's temporary tables of a connection.
package com.e1c.g5.treesql.execution

interface ITreeSqlConnectionTempTablesManager {
    fun createTempTablesScope(): ITreeSqlTempTablesScope
}

// Temporary tables created in a scope are visible to statements run in it and gone after close.
interface ITreeSqlTempTablesScope : AutoCloseable {
    override fun close()
}
