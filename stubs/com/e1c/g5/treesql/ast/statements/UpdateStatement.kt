// Stand-in for the host platform's UPDATE statement (by table name, or by the alias of a FROM item).
package com.e1c.g5.treesql.ast.statements

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.treesql.ast.AstNode
import com.e1c.g5.treesql.ast.copyAll
import com.e1c.g5.treesql.ast.copyOf
import com.e1c.g5.treesql.ast.expressions.IExpression

class UpdateStatement(
    val tableName: LongName?,
    val alias: ShortName?,
    val setList: List<ISetFieldValue>,
    val fromList: List<IFromListItem>,
    val where: IExpression?,
) : AstNode(), IDmlStatement {
    override fun children() = setList + fromList + listOf(where)
    override fun copyNode() = UpdateStatement(tableName, alias, setList.copyAll(), fromList.copyAll(), where.copyOf())
}
