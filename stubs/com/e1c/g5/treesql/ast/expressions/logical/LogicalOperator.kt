// Stand-in for the host platform's logical operators.
package com.e1c.g5.treesql.ast.expressions.logical

enum class LogicalOperator {
    AND,
    OR,
}
