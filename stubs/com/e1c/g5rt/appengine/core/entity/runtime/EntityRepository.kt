// Stand-in for the host platform's entity repositories.
package com.e1c.g5rt.appengine.core.entity.runtime

interface EntityRepository<R, K> {
    fun delete(recordKey: K)
}

interface EntityFactory<R, K>
