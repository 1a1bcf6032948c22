// Stand-in for the host platform's operations checked on a view.
package com.e1c.g5.treesql.lang.execution

enum class ViewOperation {
    READ,
    UPDATE,
}
