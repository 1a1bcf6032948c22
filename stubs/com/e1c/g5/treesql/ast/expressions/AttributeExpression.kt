// Stand-in for the host platform's attribute access expression (expression.attribute).
package com.e1c.g5.treesql.ast.expressions

import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.treesql.ast.AstNode
import com.e1c.g5.treesql.ast.copyOf

class AttributeExpression(
    val expression: IExpression,
    val attribute: ShortName,
) : AstNode(), IExpression {
    override fun children() = listOf(expression)
    override fun copyNode() = AttributeExpression(expression.copyOf(), attribute)
}
