// Stand-in for the host platform's string concatenation expression.
package com.e1c.g5.treesql.ast.expressions

import com.e1c.g5.treesql.ast.AstNode
import com.e1c.g5.treesql.ast.copyOf

class ConcatenationExpression(
    val left: IExpression,
    val right: IExpression,
) : AstNode(), IExpression {
    override fun children() = listOf(left, right)
    override fun copyNode() = ConcatenationExpression(left.copyOf(), right.copyOf())
}
