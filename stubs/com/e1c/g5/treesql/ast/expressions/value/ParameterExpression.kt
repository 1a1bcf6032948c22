// Stand-in for the host platform's named host parameter reference.
package com.e1c.g5.treesql.ast.expressions.value

import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.treesql.ast.AstNode
import com.e1c.g5.treesql.ast.expressions.IExpression

class ParameterExpression(
    val name: ShortName,
) : AstNode(), IExpression {
    override fun children() = emptyList<IExpression>()
    override fun copyNode() = ParameterExpression(name)
}
