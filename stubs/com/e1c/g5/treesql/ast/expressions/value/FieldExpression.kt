// Stand-in for the host platform's field reference (alias.field; a null alias means the statement's table).
package com.e1c.g5.treesql.ast.expressions.value

import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.treesql.ast.AstNode
import com.e1c.g5.treesql.ast.expressions.IExpression

class FieldExpression(
    val alias: ShortName?,
    val name: ShortName,
) : AstNode(), IExpression {
    override fun children() = emptyList<IExpression>()
    override fun copyNode() = FieldExpression(alias, name)
}
