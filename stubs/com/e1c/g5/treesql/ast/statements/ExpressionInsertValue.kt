// Stand-in for the host platform's INSERT value given by an expression.
package com.e1c.g5.treesql.ast.statements

import com.e1c.g5.treesql.ast.AstNode
import com.e1c.g5.treesql.ast.copyOf
import com.e1c.g5.treesql.ast.expressions.IExpression

class ExpressionInsertValue(
    val expression: IExpression,
) : AstNode(), IInsertValue {
    override fun children() = listOf(expression)
    override fun copyNode() = ExpressionInsertValue(expression.copyOf())
}
