// Stand-in for the host platform's UPDATE SET item (field = expression).
package com.e1c.g5.treesql.ast.statements

import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.treesql.ast.AstNode
import com.e1c.g5.treesql.ast.copyOf
import com.e1c.g5.treesql.ast.expressions.IExpression

class SetExpressionsFieldValue(
    val field: ShortName,
    val value: IExpression,
) : AstNode(), ISetFieldValue {
    override fun children() = listOf(value)
    override fun copyNode() = SetExpressionsFieldValue(field, value.copyOf())
}
