// Stand-in for the host platform's ORDER BY direction.
package com.e1c.g5.treesql.ast.misc

enum class OrderDirection {
    ASC,
}
