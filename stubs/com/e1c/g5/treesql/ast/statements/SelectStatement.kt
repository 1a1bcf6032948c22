// Stand-in for the host platform's SELECT statement (union parts, ordering).
package com.e1c.g5.treesql.ast.statements

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.treesql.ast.AstNode
import com.e1c.g5.treesql.ast.copyAll
import com.e1c.g5.treesql.ast.copyOf
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.related.ExpressionWithDirection

// unionTypes[i] joins part i to the part before it; the entry of the first part is not used.
class SelectStatement(
    val unionParts: List<UnionPart>,
    val unionTypes: List<UnionType?>,
    val orderBy: List<ExpressionWithDirection>,
    val limit: IExpression?,
    val offset: IExpression?,
    val forUpdate: List<LongName>,
) : AstNode(), IStatement {
    init {
        require(unionParts.isNotEmpty()) { "A select needs at least one part" }
    }

    override fun children() = unionParts + orderBy + listOf(limit, offset)

    override fun copyNode() = SelectStatement(
        unionParts.copyAll(), unionTypes.toMutableList(), orderBy.copyAll(), limit.copyOf(), offset.copyOf(),
        forUpdate.toMutableList()
    )
}
