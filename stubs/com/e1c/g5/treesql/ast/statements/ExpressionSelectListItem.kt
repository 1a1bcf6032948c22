// Stand-in for the host platform's select item (an expression with an optional alias).
package com.e1c.g5.treesql.ast.statements

import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.treesql.ast.AstNode
import com.e1c.g5.treesql.ast.copyOf
import com.e1c.g5.treesql.ast.expressions.IExpression

class ExpressionSelectListItem(
    val expression: IExpression,
    val alias: ShortName?,
) : AstNode(), ISelectListItem {
    override fun children() = listOf(expression)
    override fun copyNode() = ExpressionSelectListItem(expression.copyOf(), alias)
}
