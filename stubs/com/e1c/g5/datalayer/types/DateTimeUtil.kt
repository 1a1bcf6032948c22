// Stand-in for the host platform's date-time helpers.
package com.e1c.g5.datalayer.types

object DateTimeUtil {
    // The greatest value of a date-time of the given kind; every kind shares the platform maximum.
    @JvmStatic
    fun getMaxValue(periodType: Any): Any = G5DateTimeConstraints.MAX_G5_DATETIME

    @JvmStatic
    fun compare(periodType: Any, a: Any, b: Any): Int {
        require(a is Comparable<*> && a.javaClass == b.javaClass) { "Incomparable date-time values: $a, $b" }
        @Suppress("UNCHECKED_CAST")
        return (a as Comparable<Any>).compareTo(b)
    }
}
