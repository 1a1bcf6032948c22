// Stand-in for the host platform's storage mapping: value types to H2 columns, JDBC binding and reading.
package com.e1c.g5.treesql.execution

import com.e1c.g5.datalayer.views.IField
import com.e1c.g5.datalayer.views.ITableField
import com.e1c.g5.datalayer.views.ITableView
import com.e1c.g5rt.blobstorage.api.BlobId
import com.e1c.g5rt.bytes.ByteString
import com.e1c.g5rt.types.IG5Type
import com.e1c.g5rt.types.IG5TypeSet
import com.e1c.g5rt.types.base.G5BlobIdType
import com.e1c.g5rt.types.base.G5BooleanType
import com.e1c.g5rt.types.base.G5DateTimeType
import com.e1c.g5rt.types.base.G5NumberType
import com.e1c.g5rt.types.base.G5StringType
import com.e1c.g5rt.types.base.UndefinedG5Type
import java.math.BigDecimal
import java.sql.PreparedStatement
import java.sql.ResultSet
import java.sql.SQLException
import java.sql.Timestamp
import java.sql.Types
import java.time.LocalDate
import java.time.LocalDateTime

internal enum class ValueKind(val castType: String?) {
    STRING("VARCHAR"),
    NUMBER("DECFLOAT"),
    BOOLEAN("BOOLEAN"),
    DATETIME("TIMESTAMP"),
    BLOB_ID("VARCHAR"),
    ANY(null),
}

internal object H2Values {
    fun quote(identifier: String): String = "\"" + identifier.replace("\"", "\"\"") + "\""

    // A type set of one type counts as that type.
    private fun single(type: IG5Type): IG5Type? =
        if (type is IG5TypeSet) type.types().singleOrNull()?.let { single(it) } else type

    fun kindOf(type: IG5Type): ValueKind = when (single(type)) {
        is G5StringType -> ValueKind.STRING
        is G5NumberType -> ValueKind.NUMBER
        is G5BooleanType -> ValueKind.BOOLEAN
        is G5DateTimeType -> ValueKind.DATETIME
        is G5BlobIdType -> ValueKind.BLOB_ID
        else -> ValueKind.ANY
    }

    fun kindOfValue(value: Any?): ValueKind = when (value) {
        is String -> ValueKind.STRING
        is Number -> ValueKind.NUMBER
        is Boolean -> ValueKind.BOOLEAN
        is LocalDateTime, is LocalDate -> ValueKind.DATETIME
        is BlobId -> ValueKind.BLOB_ID
        else -> ValueKind.ANY
    }

    fun columnType(type: IG5Type): String = when (val t = single(type)) {
        is G5StringType -> if (t.length > 0) "VARCHAR(${t.length})" else "VARCHAR"
        is G5NumberType -> if (t.precision > 0) "NUMERIC(${t.precision}, ${t.scale})" else "DECFLOAT"
        is G5BooleanType -> "BOOLEAN"
        is G5DateTimeType -> "TIMESTAMP"
        is G5BlobIdType -> "VARCHAR(1024)"
        else -> throw IllegalArgumentException("No column type for type domain $type")
    }

    fun columnDefinitions(fields: List<IField>): String =
        fields.joinToString(", ") { quote(it.name.fullName) + " " + columnType(it.typeDomain) }

    // The columns of a view's table fields and a unique key on its key fields, in parentheses.
    fun tableDefinition(view: ITableView): String {
        val unique = if (view.keyFields.isEmpty()) "" else
            ", UNIQUE (" + view.keyFields.joinToString(", ") { quote(it.name.fullName) } + ")"
        return "(" + columnDefinitions(view.fields.filterIsInstance<ITableField>()) + unique + ")"
    }

    fun bind(statement: PreparedStatement, index: Int, value: Any?) {
        when (value) {
            null, UndefinedG5Type.UndefinedValue -> statement.setNull(index, Types.NULL)
            is String -> statement.setString(index, value)
            is BigDecimal, is Int, is Long, is Short, is Byte, is Double, is Float -> statement.setBigDecimal(index, plain(value) as BigDecimal)
            is Boolean -> statement.setBoolean(index, value)
            is LocalDateTime -> statement.setObject(index, value)
            is LocalDate -> statement.setObject(index, value.atStartOfDay())
            is BlobId -> statement.setString(index, value.id)
            is ByteString -> statement.setString(index, value.toBase64String())
            else -> throw IllegalArgumentException("Cannot pass a ${value.javaClass.name} to the database: $value")
        }
    }

    // Reads a column back as the value type it was written in; NULL gives Undefined.
    fun read(rs: ResultSet, column: Int, kind: ValueKind): Any {
        val value: Any? = when (kind) {
            ValueKind.STRING -> rs.getString(column)
            ValueKind.NUMBER -> rs.getBigDecimal(column)
            ValueKind.BOOLEAN -> rs.getBoolean(column).takeUnless { rs.wasNull() }
            ValueKind.DATETIME -> rs.getObject(column, LocalDateTime::class.java)
            ValueKind.BLOB_ID -> rs.getString(column)?.let { BlobId(it) }
            ValueKind.ANY -> plain(rs.getObject(column))
        }
        return value ?: UndefinedG5Type.UndefinedValue
    }

    private fun plain(value: Any?): Any? = when (value) {
        is Timestamp -> value.toLocalDateTime()
        is Int, is Long, is Short, is Byte -> BigDecimal.valueOf((value as Number).toLong())
        is Double, is Float -> BigDecimal(value.toString())
        else -> value
    }

    fun isUniqueViolation(e: SQLException?): Boolean =
        e != null && (e.errorCode == 23505 || e.sqlState == "23505" || isUniqueViolation(e.nextException))
}
