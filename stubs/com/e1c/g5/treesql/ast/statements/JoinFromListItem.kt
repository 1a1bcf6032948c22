// Stand-in for the host platform's joined FROM item.
package com.e1c.g5.treesql.ast.statements

import com.e1c.g5.treesql.ast.AstNode
import com.e1c.g5.treesql.ast.copyOf
import com.e1c.g5.treesql.ast.expressions.IExpression

class JoinFromListItem(
    val left: IFromListItem,
    val right: IFromListItem,
    val joinType: JoinType,
    val condition: IExpression,
) : AstNode(), IFromListItem {
    override fun children() = listOf(left, right, condition)
    override fun copyNode() = JoinFromListItem(left.copyOf(), right.copyOf(), joinType, condition.copyOf())
}
