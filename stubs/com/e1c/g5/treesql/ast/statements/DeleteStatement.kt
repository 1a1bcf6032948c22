// Stand-in for the host platform's DELETE statement (by table name, or by the alias of a FROM item).
package com.e1c.g5.treesql.ast.statements

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.treesql.ast.AstNode
import com.e1c.g5.treesql.ast.copyAll
import com.e1c.g5.treesql.ast.copyOf
import com.e1c.g5.treesql.ast.expressions.IExpression

class DeleteStatement(
    val tableName: LongName?,
    val alias: ShortName?,
    val fromList: List<IFromListItem>,
    val where: IExpression?,
) : AstNode(), IDmlStatement {
    override fun children() = fromList + listOf(where)
    override fun copyNode() = DeleteStatement(tableName, alias, fromList.copyAll(), where.copyOf())
}
