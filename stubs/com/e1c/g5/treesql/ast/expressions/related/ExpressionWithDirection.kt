// Stand-in for the host platform's ORDER BY item.
package com.e1c.g5.treesql.ast.expressions.related

import com.e1c.g5.treesql.ast.AstNode
import com.e1c.g5.treesql.ast.copyOf
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.misc.OrderDirection

class ExpressionWithDirection(
    val expression: IExpression,
    val direction: OrderDirection,
) : AstNode() {
    override fun children() = listOf(expression)
    override fun copyNode() = ExpressionWithDirection(expression.copyOf(), direction)
}
