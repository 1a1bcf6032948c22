// Stand-in for the host platform's FROM item naming a table or view.
package com.e1c.g5.treesql.ast.statements

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.treesql.ast.AstNode

class NamedFromListItem(
    val name: LongName,
    val alias: ShortName?,
) : AstNode(), IFromListItem {
    override fun children() = emptyList<IFromListItem>()
    override fun copyNode() = NamedFromListItem(name, alias)
}
