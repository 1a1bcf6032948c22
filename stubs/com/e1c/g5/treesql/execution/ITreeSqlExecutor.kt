// Stand-in for the host platform's query executor.
package com.e1c.g5.treesql.execution

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.views.impl.TableFieldData
import com.e1c.g5.treesql.ast.statements.IDmlStatement
import com.e1c.g5.treesql.ast.statements.SelectStatement
import com.e1c.g5.treesql.parameters.IHostParameterContainer

interface ITreeSqlExecutor {
    fun executeQuery(statement: SelectStatement, parameters: IHostParameterContainer): ITreeSqlRowSet

    fun executeQuery(
        scope: ITreeSqlTempTablesScope,
        statement: SelectStatement,
        parameters: IHostParameterContainer,
    ): ITreeSqlRowSet

    // The number of rows changed.
    fun executeDml(statement: IDmlStatement, parameters: IHostParameterContainer): Int

    // The statement once per parameter set; the total number of rows changed.
    fun executeDmlBatch(statement: IDmlStatement, parameters: List<IHostParameterContainer>): Int

    fun executeDmlBatch(
        scope: ITreeSqlTempTablesScope,
        statement: IDmlStatement,
        parameters: List<IHostParameterContainer>,
    ): Int

    fun createTempTable(scope: ITreeSqlTempTablesScope, name: LongName, fields: List<TableFieldData>)
}
