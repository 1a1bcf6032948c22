// Stand-in for the host platform's INSERT ... VALUES statement (one row).
package com.e1c.g5.treesql.ast.statements

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.treesql.ast.AstNode
import com.e1c.g5.treesql.ast.copyAll

class InsertValuesStatement(
    val tableName: LongName,
    val fields: List<ShortName>,
    val values: List<IInsertValue>,
) : AstNode(), IDmlStatement {
    init {
        require(fields.size == values.size) { "${fields.size} fields but ${values.size} values" }
    }

    override fun children() = values
    override fun copyNode() = InsertValuesStatement(tableName, fields.toMutableList(), values.copyAll())
}
