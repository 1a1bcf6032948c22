// Stand-in for the host platform's date-time truncation periods.
package com.e1c.g5.treesql.ast.expressions.value

enum class DateTimePeriod {
    MONTH,
    QUARTER,
    YEAR,
}
