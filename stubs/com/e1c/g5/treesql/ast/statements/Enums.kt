// Stand-in for the host platform's statement enums.
package com.e1c.g5.treesql.ast.statements

enum class JoinType(val sql: String) {
    INNER("INNER JOIN"),
}

// Access restriction of a select; ALLOWED reads only what the session may see.
enum class RestrictionMode {
    ALLOWED,
}

enum class UnionType {
    ALL,
}
