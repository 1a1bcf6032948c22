// Stand-in for the host platform's one-argument aggregate functions.
package com.e1c.g5.treesql.ast.expressions.aggregate

enum class UnaryAggregateFunction {
    MIN,
}
