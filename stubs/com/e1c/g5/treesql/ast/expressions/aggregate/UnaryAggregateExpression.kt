// Stand-in for the host platform's one-argument aggregate expression.
package com.e1c.g5.treesql.ast.expressions.aggregate

import com.e1c.g5.treesql.ast.AstNode
import com.e1c.g5.treesql.ast.copyOf
import com.e1c.g5.treesql.ast.expressions.IExpression

class UnaryAggregateExpression(
    val function: UnaryAggregateFunction,
    val argument: IExpression,
    val distinct: Boolean,
) : AstNode(), IExpression {
    override fun children() = listOf(argument)
    override fun copyNode() = UnaryAggregateExpression(function, argument.copyOf(), distinct)
}
