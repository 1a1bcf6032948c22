// Stand-in for the host platform's period-start function (a date-time truncated to its period).
package com.e1c.g5.treesql.lang.functions.datetime

import com.e1c.g5.treesql.ast.AstNode
import com.e1c.g5.treesql.ast.copyOf
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.value.DateTimePeriod

class DateTimePeriodStartFunctionExpression(
    val period: DateTimePeriod,
    val argument: IExpression,
) : AstNode(), IExpression {
    private var extensionCall = false

    fun setExtensionCall(value: Boolean) {
        checkNotSealed()
        extensionCall = value
    }

    override fun children() = listOf(argument)

    override fun copyNode() = DateTimePeriodStartFunctionExpression(period, argument.copyOf()).also {
        it.extensionCall = extensionCall
    }
}
