// Stand-in for the host platform's immutable byte string.
package com.e1c.g5rt.bytes

import java.util.Base64

class ByteString private constructor(private val bytes: ByteArray) {
    fun toBase64String(): String = Base64.getEncoder().encodeToString(bytes)

    override fun equals(other: Any?): Boolean = other is ByteString && other.bytes.contentEquals(bytes)

    override fun hashCode(): Int = bytes.contentHashCode()

    override fun toString(): String = toBase64String()

    companion object {
        fun of(bytes: ByteArray): ByteString = ByteString(bytes.copyOf())
    }
}
