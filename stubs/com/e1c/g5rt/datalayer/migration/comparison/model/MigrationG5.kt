// Stand-in for the host platform's view migration (where the new rows come from and how each field is computed).
package com.e1c.g5rt.datalayer.migration.comparison.model

import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.views.IField
import com.e1c.g5.datalayer.views.ITableView
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.statements.IFromListItem

/** Migration of one view: its rows come from [source] through [rowSource]; each new field has an expression over it. */
class MigrationG5(
    val source: ITableView,
    val rowSource: IFromListItem?,
    private val expressions: Map<ShortName, IExpression>,
) {
    fun getAttributeExpression(field: IField): IExpression? = expressions[field.name]
}
