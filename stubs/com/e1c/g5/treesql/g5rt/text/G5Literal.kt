// Stand-in for the host platform's rendering of a value as a query-language literal.
package com.e1c.g5.treesql.g5rt.text

import com.e1c.g5rt.blobstorage.api.BlobId
import com.e1c.g5rt.types.base.UndefinedG5Type
import com.e1c.g5rt.utils.common.LangAlias
import java.math.BigDecimal
import java.time.LocalDate
import java.time.LocalDateTime

fun Any?.getG5Literal(lang: LangAlias): String {
    val ru = lang == LangAlias.RU
    return when (this) {
        null -> "NULL"
        UndefinedG5Type.UndefinedValue -> if (ru) "НЕОПРЕДЕЛЕНО" else "UNDEFINED"
        is String -> quote(this)
        is BigDecimal -> stripTrailingZeros().toPlainString()
        is Number -> toString()
        is Boolean -> if (ru) (if (this) "ИСТИНА" else "ЛОЖЬ") else (if (this) "TRUE" else "FALSE")
        is LocalDateTime -> "${if (ru) "ДАТАВРЕМЯ" else "DATETIME"}($year, $monthValue, $dayOfMonth, $hour, $minute, $second)"
        is LocalDate -> atStartOfDay().getG5Literal(lang)
        is BlobId -> quote(id)
        else -> quote(toString())
    }
}

private fun quote(text: String): String = "\"" + text.replace("\"", "\"\"") + "\""
