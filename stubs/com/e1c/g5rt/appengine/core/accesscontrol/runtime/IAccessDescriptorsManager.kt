// Stand-in for the host platform's access descriptors manager.
package com.e1c.g5rt.appengine.core.accesscontrol.runtime

import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5rt.appengine.core.entity.common.EntityType

interface IAccessDescriptorsManager {
    /** Removes the access descriptors of [entityType] whose rows [where] selects. */
    fun removeByFilter(entityType: EntityType, where: IExpression?, parameters: Map<ShortName, Any?>)
}

/** Keeps no access descriptors, so there is never anything to remove. */
class AccessDescriptorsManager : IAccessDescriptorsManager {
    override fun removeByFilter(entityType: EntityType, where: IExpression?, parameters: Map<ShortName, Any?>) {}
}
