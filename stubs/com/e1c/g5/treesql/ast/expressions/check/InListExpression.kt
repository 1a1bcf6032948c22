// Stand-in for the host platform's IN (list) check.
package com.e1c.g5.treesql.ast.expressions.check

import com.e1c.g5.treesql.ast.AstNode
import com.e1c.g5.treesql.ast.copyAll
import com.e1c.g5.treesql.ast.copyOf
import com.e1c.g5.treesql.ast.expressions.IExpression

// A list item that is a parameter holding a collection stands for each of its elements.
class InListExpression(
    val expression: IExpression,
    val list: List<IExpression>,
    val negated: Boolean,
    val ignoreCase: Boolean,
) : AstNode(), IExpression {
    override fun children() = listOf(expression) + list
    override fun copyNode() = InListExpression(expression.copyOf(), list.copyAll(), negated, ignoreCase)
}
