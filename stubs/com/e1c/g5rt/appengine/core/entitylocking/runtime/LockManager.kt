// Stand-in for the host platform's entity lock manager.
package com.e1c.g5rt.appengine.core.entitylocking.runtime

import com.e1c.g5rt.appengine.core.entity.common.Entity
import com.e1c.g5rt.appengine.core.lock.espi.LockMode
import com.e1c.g5rt.appengine.core.runtime.api.transaction.TransactionManager
import com.e1c.g5rt.types.utils.QName

interface LockManager {
    /** Locks one entity exclusively. */
    fun lock(key: Entity)

    /** Locks the region of [lockSpace] where the given fields have the given values. */
    fun lock(lockSpace: String, values: Map<QName, Any>, mode: LockMode)
}

/**
 * Locks are held by the outermost transaction of [transactionManager] and released when it ends;
 * outside a transaction a lock is only checked against the held ones. Two locks of one space
 * conflict when their values agree on every field they share and one of them is exclusive; a
 * conflicting request waits for the holder up to [waitMillis] and then fails. Sessions that
 * should see each other's locks share one [LockTable].
 */
class EntityLockManager @JvmOverloads constructor(
    private val transactionManager: TransactionManager,
    private val valueComparator: ValueComparator,
    private val table: LockTable = LockTable(),
    private val waitMillis: Long = 10_000,
) : LockManager {

    override fun lock(key: Entity) {
        acquire("entity:" + key.getMetadataType().uniqueId, mapOf(ENTITY_KEY_FIELD to key.getKeyHashString()), LockMode.EXCLUSIVE)
    }

    override fun lock(lockSpace: String, values: Map<QName, Any>, mode: LockMode) {
        acquire(lockSpace, values, mode)
    }

    private fun acquire(space: String, values: Map<QName, Any>, mode: LockMode) {
        val owner: Any = transactionManager.outermostTransaction() ?: Any()
        val lock = HeldLock(owner, space, values.toMap(), mode)
        table.acquire(lock, valueComparator, waitMillis)
        if (!transactionManager.isInTransaction) {
            table.releaseAll(owner)
        } else if (table.isFirstLockOf(owner, lock)) {
            transactionManager.whenOutermostEnds { table.releaseAll(owner) }
        }
    }

    class HeldLock internal constructor(
        internal val owner: Any,
        internal val space: String,
        internal val values: Map<QName, Any>,
        internal val mode: LockMode,
    )

    class LockTable {
        private val locks = mutableListOf<HeldLock>()
        private val lock = Object()

        internal fun acquire(request: HeldLock, comparator: ValueComparator, waitMillis: Long) {
            synchronized(lock) {
                val deadline = System.currentTimeMillis() + waitMillis
                while (true) {
                    val conflict = locks.firstOrNull { conflicts(it, request, comparator) } ?: break
                    val left = deadline - System.currentTimeMillis()
                    check(left > 0) { "Lock on ${request.space} ${request.values} is held by another session (${conflict.values})" }
                    lock.wait(left)
                }
                locks.add(request)
            }
        }

        internal fun isFirstLockOf(owner: Any, request: HeldLock): Boolean = synchronized(lock) {
            locks.first { it.owner === owner } === request
        }

        internal fun releaseAll(owner: Any) {
            synchronized(lock) {
                if (locks.removeAll { it.owner === owner }) lock.notifyAll()
            }
        }

        private fun conflicts(held: HeldLock, request: HeldLock, comparator: ValueComparator): Boolean {
            if (held.owner === request.owner || held.space != request.space) return false
            if (held.mode == LockMode.SHARED && request.mode == LockMode.SHARED) return false
            return held.values.all { (field, value) ->
                !request.values.containsKey(field) || comparator.areEqual(value, request.values[field])
            }
        }
    }

    private companion object {
        val ENTITY_KEY_FIELD: QName = QName.of("KeyHash")
    }
}
