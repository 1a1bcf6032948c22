// Stand-in for the host platform's unique-key violation raised by the query executor.
package com.e1c.g5.treesql.execution

class TreeSqlUniquenessViolationException(message: String, cause: Throwable? = null) : RuntimeException(message, cause)
