// Stand-in for the host platform's query result rows.
package com.e1c.g5.treesql.execution

interface ITreeSqlRow {
    val size: Int

    // A NULL read from the database is UndefinedG5Type.UndefinedValue.
    fun get(index: Int): Any
}

interface ITreeSqlRowUnsafe : ITreeSqlRow {
    val values: Array<Any>
}

interface ITreeSqlRowSet : Iterable<ITreeSqlRow>, AutoCloseable
