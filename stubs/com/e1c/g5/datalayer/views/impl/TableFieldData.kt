// Stand-in for the host platform's table column description.
package com.e1c.g5.datalayer.views.impl

import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.views.ITableField
import com.e1c.g5rt.types.IG5Type
import com.e1c.g5rt.types.utils.QName
import com.e1c.g5rt.types.utils.QNames
import com.e1c.g5rt.utils.common.LangAlias

class TableFieldData(
    name: ShortName,
    names: QNames? = null,
    typeDomain: IG5Type,
) : ITableField {
    private val fieldName = name
    private val fieldNames = names
    private val type = typeDomain

    override fun getName(): ShortName = fieldName

    override fun getName(lang: LangAlias): QName = localName(fieldName, fieldNames, lang)

    override fun getTypeDomain(): IG5Type = type

    override fun toString(): String = "TableFieldData(${fieldName.fullName})"
}

internal fun localName(name: ShortName, names: QNames?, lang: LangAlias): QName =
    when {
        names == null -> QName.of(name.fullName)
        lang == LangAlias.RU -> names.ru()
        else -> names.en()
    }
