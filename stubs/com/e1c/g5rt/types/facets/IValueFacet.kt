// Stand-in for the host platform's value facets.
package com.e1c.g5rt.types.facets

import java.math.BigDecimal
import java.math.RoundingMode

/** Adjusts a value to a field's restriction, or refuses it with FacetViolationsException. */
fun interface IValueFacet {
    fun apply(value: Any): Any

    companion object {
        fun applyFacets(value: Any, facets: List<IValueFacet>): Any {
            var result = value
            val violations = ArrayList<String>()
            for (facet in facets) {
                try {
                    result = facet.apply(result)
                } catch (e: FacetViolationsException) {
                    violations += e.violations
                }
            }
            if (violations.isNotEmpty()) {
                throw FacetViolationsException(violations)
            }
            return result
        }
    }
}

class StringLengthFacet(private val length: Int) : IValueFacet {
    override fun apply(value: Any): Any {
        if (value is String && length > 0 && value.length > length) {
            throw FacetViolationsException(listOf("String \"$value\" is longer than $length"))
        }
        return value
    }
}

class NumberFacet(private val precision: Int, private val scale: Int) : IValueFacet {
    override fun apply(value: Any): Any {
        if (value !is BigDecimal) {
            return value
        }
        val scaled = value.setScale(scale, RoundingMode.HALF_UP)
        if (scaled.precision() - scaled.scale() > precision - scale) {
            throw FacetViolationsException(listOf("Number $value does not fit in $precision.$scale"))
        }
        return scaled
    }
}

class FacetViolationsException(val violations: List<String>) : RuntimeException(violations.joinToString("; "))
