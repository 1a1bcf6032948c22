// Stand-in for the host platform's transaction manager.
package com.e1c.g5rt.appengine.core.runtime.api.transaction

import java.sql.Connection
import java.sql.Savepoint

/**
 * Transactions on one JDBC connection. The outermost transaction switches auto-commit off; a
 * nested one is a savepoint. Closing a transaction that was not committed rolls it back (a nested
 * one back to its savepoint). Other services may hang undo actions on the current transaction and
 * actions on the end of the outermost one.
 */
class TransactionManager(private val connection: Connection) {
    private val stack = ArrayDeque<Transaction>()
    private val outermostEndActions = mutableListOf<() -> Unit>()

    fun beginTransaction(): Transaction {
        val transaction = if (stack.isEmpty()) {
            val autoCommit = connection.autoCommit
            connection.autoCommit = false
            Transaction(null, autoCommit)
        } else {
            Transaction(connection.setSavepoint(), false)
        }
        stack.addLast(transaction)
        return transaction
    }

    val isInTransaction: Boolean
        get() = stack.isNotEmpty()

    /** The outermost open transaction, or null outside any transaction. */
    fun outermostTransaction(): Transaction? = stack.firstOrNull()

    /** Runs [action] if the current transaction, or any enclosing it, is rolled back. */
    fun registerUndo(action: () -> Unit): Boolean {
        val current = stack.lastOrNull() ?: return false
        current.undoActions.add(action)
        return true
    }

    /** Runs [action] when the outermost transaction ends, committed or not. */
    fun whenOutermostEnds(action: () -> Unit): Boolean {
        if (stack.isEmpty()) return false
        outermostEndActions.add(action)
        return true
    }

    inner class Transaction internal constructor(
        private val savepoint: Savepoint?,
        private val previousAutoCommit: Boolean,
    ) : AutoCloseable {
        internal val undoActions = mutableListOf<() -> Unit>()
        private var ended = false

        fun commit() {
            checkCurrent()
            if (savepoint == null) {
                connection.commit()
            } else {
                connection.releaseSavepoint(savepoint)
                // Undo actions stay pending until the enclosing transaction ends.
                stack[stack.size - 2].undoActions.addAll(undoActions)
            }
            undoActions.clear()
            end()
        }

        override fun close() {
            if (ended) return
            checkCurrent()
            try {
                if (savepoint == null) connection.rollback() else connection.rollback(savepoint)
            } finally {
                undoActions.asReversed().forEach { it() }
                undoActions.clear()
                end()
            }
        }

        private fun checkCurrent() {
            check(!ended) { "The transaction has already ended" }
            check(stack.lastOrNull() === this) { "A nested transaction is still open" }
        }

        private fun end() {
            ended = true
            stack.removeLast()
            if (savepoint == null) {
                try {
                    connection.autoCommit = previousAutoCommit
                } finally {
                    val actions = outermostEndActions.toList()
                    outermostEndActions.clear()
                    actions.forEach { it() }
                }
            }
        }
    }
}
