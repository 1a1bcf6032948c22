// Stand-in for the host platform's copyable query tree node.
package com.e1c.g5.treesql.ast.misc

interface IDeepCopyable {
    // A fresh copy of the whole subtree; with keepSealed a sealed node gives a sealed copy.
    fun deepCopyRaw(keepSealed: Boolean): IDeepCopyable
}
