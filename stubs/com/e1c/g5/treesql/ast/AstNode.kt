// Stand-in for the host platform's query tree node base and sealing.
package com.e1c.g5.treesql.ast

import com.e1c.g5.treesql.ast.misc.IDeepCopyable

abstract class AstNode : IDeepCopyable {
    var isSealed: Boolean = false
        private set

    abstract fun children(): List<IDeepCopyable?>

    // A deep, unsealed copy of this node.
    protected abstract fun copyNode(): AstNode

    fun seal() {
        isSealed = true
        for (child in children()) {
            (child as? AstNode)?.seal()
        }
    }

    protected fun checkNotSealed() {
        check(!isSealed) { "${javaClass.simpleName} is sealed" }
    }

    override fun deepCopyRaw(keepSealed: Boolean): AstNode {
        val copy = copyNode()
        if (keepSealed && isSealed) {
            copy.seal()
        }
        return copy
    }
}

@Suppress("UNCHECKED_CAST")
internal fun <T : IDeepCopyable?> T.copyOf(): T = this?.deepCopyRaw(false) as T

internal fun <T : IDeepCopyable?> List<T>.copyAll(): MutableList<T> = mapTo(ArrayList(size)) { it.copyOf() }

@JvmName("sealDeepNode")
fun sealDeep(node: IDeepCopyable): IDeepCopyable {
    (node as AstNode).seal()
    return node
}

fun <T : IDeepCopyable> T.sealDeep(): T {
    (this as AstNode).seal()
    return this
}
