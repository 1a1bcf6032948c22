// Stand-in for the host platform's digest computer.
package com.e1c.g5rt.appengine.core.entity.runtime

import com.e1c.g5rt.blobstorage.api.BlobId
import com.e1c.g5rt.bytes.ByteString
import com.e1c.g5rt.types.base.UndefinedG5Type
import com.e1c.g5rt.types.struct.G5Structure
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.math.BigDecimal
import java.math.BigInteger
import java.security.MessageDigest
import java.time.LocalDateTime

interface DigestComputer {
    /** A hash of the values that changes whenever one of them does. */
    fun computeHash(values: List<Any?>): ByteString
}

/**
 * SHA-256 over a tagged serialization of each value. Numbers are written without trailing zeros,
 * so values that compare equal hash alike; a structure contributes its field values in layout
 * order.
 */
class EntityConverter : DigestComputer {
    override fun computeHash(values: List<Any?>): ByteString {
        val bytes = ByteArrayOutputStream()
        DataOutputStream(bytes).use { out ->
            out.writeInt(values.size)
            values.forEach { write(out, it) }
        }
        return ByteString.of(MessageDigest.getInstance("SHA-256").digest(bytes.toByteArray()))
    }

    private fun write(out: DataOutputStream, value: Any?) {
        when (value) {
            null -> out.writeByte('N'.code)
            is UndefinedG5Type.UndefinedValue -> out.writeByte('U'.code)
            is Boolean -> {
                out.writeByte('B'.code)
                out.writeBoolean(value)
            }
            is BigDecimal, is BigInteger, is Long, is Int, is Short, is Byte -> {
                out.writeByte('D'.code)
                writeText(out, BigDecimal(value.toString()).stripTrailingZeros().toPlainString())
            }
            is String -> {
                out.writeByte('S'.code)
                writeText(out, value)
            }
            is LocalDateTime -> {
                out.writeByte('T'.code)
                writeText(out, value.toString())
            }
            is BlobId -> {
                out.writeByte('O'.code)
                writeText(out, value.id)
            }
            is ByteString -> {
                out.writeByte('Y'.code)
                writeText(out, value.toBase64String())
            }
            is G5Structure -> {
                out.writeByte('G'.code)
                val fields = value.layout.fields()
                out.writeInt(fields.size)
                fields.forEach { write(out, value.getFieldValue(it)) }
            }
            else -> {
                out.writeByte('X'.code)
                writeText(out, value.javaClass.name)
                writeText(out, value.toString())
            }
        }
    }

    private fun writeText(out: DataOutputStream, text: String) {
        val bytes = text.toByteArray(Charsets.UTF_8)
        out.writeInt(bytes.size)
        out.write(bytes)
    }
}
