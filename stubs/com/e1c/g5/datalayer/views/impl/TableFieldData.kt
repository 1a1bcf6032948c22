// Stand-in for the host platform's view field descriptions.
package com.e1c.g5.datalayer.views.impl

import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.views.IField
import com.e1c.g5.datalayer.views.ITableField
import com.e1c.g5rt.types.IG5Type
import com.e1c.g5rt.types.utils.QName
import com.e1c.g5rt.types.utils.QNames
import com.e1c.g5rt.utils.common.LangAlias

abstract class FieldData(
    private val fieldName: ShortName,
    private val fieldNames: QNames?,
    private val type: IG5Type,
) : IField {
    override fun getName(): ShortName = fieldName

    override fun getName(lang: LangAlias): QName = when {
        fieldNames == null -> QName.of(fieldName.fullName)
        lang == LangAlias.RU -> fieldNames.ru()
        else -> fieldNames.en()
    }

    override fun getTypeDomain(): IG5Type = type

    override fun toString(): String = "${javaClass.simpleName}(${fieldName.fullName})"
}

/** A table column. */
class TableFieldData(name: ShortName, names: QNames? = null, typeDomain: IG5Type) : FieldData(name, names, typeDomain), ITableField
