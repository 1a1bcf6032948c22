// Stand-in for the host platform's presentation service.
package com.e1c.g5rt.appengine.core.runtime.api

import com.e1c.g5rt.blobstorage.api.BlobId
import com.e1c.g5rt.types.base.UndefinedG5Type
import com.e1c.g5rt.types.struct.G5Structure
import java.math.BigDecimal
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

interface PresentationService {
    /** The text a user sees for [value]. */
    fun getPresentation(value: Any?): String
}

class RuntimeServices : PresentationService {
    override fun getPresentation(value: Any?): String = when (value) {
        null, is UndefinedG5Type.UndefinedValue -> ""
        is String -> value
        is BigDecimal -> value.stripTrailingZeros().toPlainString()
        is Number -> value.toString()
        is Boolean -> if (value) "Да" else "Нет"
        is LocalDateTime -> DATE_TIME_FORMAT.format(value)
        is BlobId -> value.id
        is G5Structure -> value.layout.fields().joinToString(", ") { getPresentation(value.getFieldValue(it)) }
        else -> value.toString()
    }

    private companion object {
        val DATE_TIME_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss")
    }
}
