// Stand-in for the host platform's COUNT(*) expression.
package com.e1c.g5.treesql.ast.expressions.aggregate

import com.e1c.g5.treesql.ast.AstNode
import com.e1c.g5.treesql.ast.expressions.IExpression

class CountAllExpression : AstNode(), IExpression {
    override fun children() = emptyList<IExpression>()
    override fun copyNode() = CountAllExpression()
}
