// Stand-in for the host platform's comparator of stored values.
package com.e1c.g5rt.appengine.core.entitylocking.runtime

import com.e1c.g5rt.blobstorage.api.BlobId
import com.e1c.g5rt.types.base.UndefinedG5Type
import com.e1c.g5rt.types.struct.G5Structure
import java.math.BigDecimal
import java.math.BigInteger
import java.time.LocalDateTime

/**
 * Orders values of different kinds by kind (null, Undefined, booleans, numbers, strings, dates,
 * blob ids, structures, anything else) and values of one kind by value. Numbers compare by value
 * whatever their scale; structures compare by type, then field by field in layout order.
 */
class ValueComparator {
    fun areEqual(a: Any?, b: Any?): Boolean {
        if (a === b) return true
        val kindA = kindOf(a)
        if (kindA != kindOf(b)) return false
        return when (kindA) {
            Kind.NUMBER -> toDecimal(a!!).compareTo(toDecimal(b!!)) == 0
            Kind.STRUCTURE -> structuresEqual(a as G5Structure, b as G5Structure)
            else -> a == b
        }
    }

    fun compare(a: Any?, b: Any?): Int {
        if (a === b) return 0
        val kindA = kindOf(a)
        val kindB = kindOf(b)
        if (kindA != kindB) return kindA.compareTo(kindB)
        return when (kindA) {
            Kind.NULL, Kind.UNDEFINED -> 0
            Kind.BOOLEAN -> (a as Boolean).compareTo(b as Boolean)
            Kind.NUMBER -> toDecimal(a!!).compareTo(toDecimal(b!!))
            Kind.STRING -> (a as String).compareTo(b as String)
            Kind.DATE_TIME -> (a as LocalDateTime).compareTo(b as LocalDateTime)
            Kind.BLOB_ID -> (a as BlobId).id.compareTo((b as BlobId).id)
            Kind.STRUCTURE -> compareStructures(a as G5Structure, b as G5Structure)
            Kind.OTHER -> compareOther(a!!, b!!)
        }
    }

    fun hashOf(value: Any?): Int = when (kindOf(value)) {
        Kind.NULL -> 0
        Kind.UNDEFINED -> 1
        // stripTrailingZeros makes 1.0 and 1.00 hash alike, as they compare equal.
        Kind.NUMBER -> toDecimal(value!!).stripTrailingZeros().hashCode()
        Kind.STRUCTURE -> {
            val structure = value as G5Structure
            structure.layout.fields().fold(structure.getG5Type().hashCode()) { hash, field ->
                hash * 31 + hashOf(structure.getFieldValue(field))
            }
        }
        else -> value.hashCode()
    }

    private enum class Kind { NULL, UNDEFINED, BOOLEAN, NUMBER, STRING, DATE_TIME, BLOB_ID, STRUCTURE, OTHER }

    private fun kindOf(value: Any?): Kind = when (value) {
        null -> Kind.NULL
        is UndefinedG5Type.UndefinedValue -> Kind.UNDEFINED
        is Boolean -> Kind.BOOLEAN
        is BigDecimal, is BigInteger, is Long, is Int, is Short, is Byte, is Double, is Float -> Kind.NUMBER
        is String -> Kind.STRING
        is LocalDateTime -> Kind.DATE_TIME
        is BlobId -> Kind.BLOB_ID
        is G5Structure -> Kind.STRUCTURE
        else -> Kind.OTHER
    }

    private fun toDecimal(value: Any): BigDecimal = when (value) {
        is BigDecimal -> value
        is BigInteger -> BigDecimal(value)
        is Double -> BigDecimal.valueOf(value)
        is Float -> BigDecimal.valueOf(value.toDouble())
        else -> BigDecimal.valueOf((value as Number).toLong())
    }

    private fun structuresEqual(a: G5Structure, b: G5Structure): Boolean {
        if (a.getG5Type() != b.getG5Type()) return false
        val fieldsA = a.layout.fields()
        val fieldsB = b.layout.fields()
        if (fieldsA.size != fieldsB.size) return false
        return fieldsA.indices.all { i -> areEqual(a.getFieldValue(fieldsA[i]), b.getFieldValue(fieldsB[i])) }
    }

    private fun compareStructures(a: G5Structure, b: G5Structure): Int {
        if (a.getG5Type() != b.getG5Type()) {
            return a.getG5Type().toString().compareTo(b.getG5Type().toString())
        }
        val fieldsA = a.layout.fields()
        val fieldsB = b.layout.fields()
        for (i in 0 until minOf(fieldsA.size, fieldsB.size)) {
            val result = compare(a.getFieldValue(fieldsA[i]), b.getFieldValue(fieldsB[i]))
            if (result != 0) return result
        }
        return fieldsA.size.compareTo(fieldsB.size)
    }

    @Suppress("UNCHECKED_CAST")
    private fun compareOther(a: Any, b: Any): Int {
        require(a.javaClass == b.javaClass && a is Comparable<*>) {
            "Values of ${a.javaClass.name} and ${b.javaClass.name} cannot be ordered"
        }
        return (a as Comparable<Any>).compareTo(b)
    }
}
