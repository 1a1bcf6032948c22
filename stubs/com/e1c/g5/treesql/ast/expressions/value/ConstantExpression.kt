// Stand-in for the host platform's constant expression (a literal, or a host value bound as a parameter).
package com.e1c.g5.treesql.ast.expressions.value

import com.e1c.g5.treesql.ast.AstNode
import com.e1c.g5.treesql.ast.expressions.IExpression

class ConstantExpression(
    val value: Any,
    val isHostValue: Boolean,
) : AstNode(), IExpression {
    override fun children() = emptyList<IExpression>()
    override fun copyNode() = ConstantExpression(value, isHostValue)

    companion object Description {
        @JvmStatic
        fun number(value: Int): ConstantExpression = ConstantExpression(value, false)

        @JvmStatic
        fun host(value: Any): ConstantExpression = ConstantExpression(value, true)
    }
}
