// Stand-in for the host platform's one SELECT of a (possibly united) query.
package com.e1c.g5.treesql.ast.statements

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.treesql.ast.AstNode
import com.e1c.g5.treesql.ast.copyAll
import com.e1c.g5.treesql.ast.copyOf
import com.e1c.g5.treesql.ast.expressions.IExpression

class UnionPart(
    val restrictionMode: RestrictionMode,
    val distinct: Boolean,
    val limit: IExpression?,
    val selectList: List<ISelectListItem?>,
    val intoTempTable: LongName?,
    val fromList: List<IFromListItem?>,
    val where: IExpression?,
    val groupBy: List<IExpression>,
    val having: IExpression?,
    val forUpdate: List<LongName>,
) : AstNode() {
    override fun children() = listOf(limit) + selectList + fromList + listOf(where) + groupBy + listOf(having)

    override fun copyNode() = UnionPart(
        restrictionMode, distinct, limit.copyOf(), selectList.copyAll(), intoTempTable, fromList.copyAll(),
        where.copyOf(), groupBy.copyAll(), having.copyOf(), forUpdate.toMutableList()
    )
}
