// Stand-in for the host platform's table view description.
package com.e1c.g5.datalayer.views.impl

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.views.IField
import com.e1c.g5.datalayer.views.ITableField
import com.e1c.g5.datalayer.views.ITableView
import com.e1c.g5rt.types.utils.QName
import com.e1c.g5rt.types.utils.QNames
import com.e1c.g5rt.utils.common.LangAlias

class TableViewData(
    name: LongName,
    names: QNames,
    fields: List<IField>,
    keyFields: List<ITableField>,
) : ITableView {
    private val viewName = name
    private val viewNames = names
    private val viewFields = fields.toList()
    private val viewKeyFields = keyFields.toList()

    init {
        require(viewFields.map { it.name }.toSet().size == viewFields.size) { "Duplicate field names in view $name" }
        require(viewKeyFields.all { it in viewFields }) { "Key fields of view $name must be among its fields" }
    }

    override fun getName(): LongName = viewName

    override fun getName(lang: LangAlias): QName = if (lang == LangAlias.RU) viewNames.ru() else viewNames.en()

    override fun getFields(): List<IField> = viewFields

    override fun getKeyFields(): List<ITableField> = viewKeyFields

    override fun toString(): String = "TableViewData(${viewName.fullName})"
}
