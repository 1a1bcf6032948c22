// Stand-in for the host platform's exception for an entity changed by someone else.
package com.e1c.g5rt.appengine.core.entity.runtime.persistence

class ConcurrentEntityModificationException private constructor(message: String) : RuntimeException(message) {
    companion object {
        /** The stored entity was changed or removed since its digest was taken. */
        @JvmStatic
        fun onWrite(): ConcurrentEntityModificationException =
            ConcurrentEntityModificationException("Данные были изменены или удалены другим сеансом")
    }
}
