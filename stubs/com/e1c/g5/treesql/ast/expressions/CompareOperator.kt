// Stand-in for the host platform's comparison operators.
package com.e1c.g5.treesql.ast.expressions

enum class CompareOperator(val sql: String) {
    EQ("="),
    LESS("<"),
    LESS_OR_EQ("<="),
    GREATER(">"),
}
