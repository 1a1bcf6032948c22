// Stand-in for the host platform's primitive types.
package com.e1c.g5rt.types.base

import com.e1c.g5rt.blobstorage.api.BlobId
import com.e1c.g5rt.types.IG5Type
import java.math.BigDecimal
import java.time.LocalDateTime

data class G5StringType(val length: Int) : IG5Type {
    override fun accepts(value: Any): Boolean = value is String
}

data class G5NumberType(val precision: Int, val scale: Int) : IG5Type {
    override fun accepts(value: Any): Boolean = value is BigDecimal
}

object G5BooleanType : IG5Type {
    override fun accepts(value: Any): Boolean = value is Boolean
}

object G5DateTimeType : IG5Type {
    override fun accepts(value: Any): Boolean = value is LocalDateTime
}

object G5BlobIdType : IG5Type {
    override fun accepts(value: Any): Boolean = value is BlobId
}

object UndefinedG5Type : IG5Type {
    object UndefinedValue {
        override fun toString(): String = ""
    }

    override fun accepts(value: Any): Boolean = value === UndefinedValue
}
