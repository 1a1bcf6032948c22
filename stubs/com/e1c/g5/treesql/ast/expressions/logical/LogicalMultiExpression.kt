// Stand-in for the host platform's AND/OR over several operands.
package com.e1c.g5.treesql.ast.expressions.logical

import com.e1c.g5.treesql.ast.AstNode
import com.e1c.g5.treesql.ast.copyAll
import com.e1c.g5.treesql.ast.expressions.IExpression

class LogicalMultiExpression(
    val operator: LogicalOperator,
    val operands: List<IExpression>,
) : AstNode(), IExpression {
    override fun children() = operands
    override fun copyNode() = LogicalMultiExpression(operator, operands.copyAll())

    companion object Description {
        @JvmStatic
        fun create(operator: LogicalOperator, operands: List<IExpression>): LogicalMultiExpression =
            LogicalMultiExpression(operator, operands.toMutableList())
    }
}
