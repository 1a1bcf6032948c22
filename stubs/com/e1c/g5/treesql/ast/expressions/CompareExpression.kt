// Stand-in for the host platform's comparison expression.
package com.e1c.g5.treesql.ast.expressions

import com.e1c.g5.treesql.ast.AstNode
import com.e1c.g5.treesql.ast.copyOf

class CompareExpression(
    val operator: CompareOperator,
    val left: IExpression,
    val right: IExpression,
    val ignoreCase: Boolean,
) : AstNode(), IExpression {
    override fun children() = listOf(left, right)
    override fun copyNode() = CompareExpression(operator, left.copyOf(), right.copyOf(), ignoreCase)
}
