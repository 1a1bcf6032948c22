// Stand-in for the host platform's access control service.
package com.e1c.g5rt.appengine.core.accesscontrol.runtime

import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.lang.execution.ViewOperation
import com.e1c.g5rt.appengine.core.accesscontrol.common.IPrivilege
import com.e1c.g5rt.appengine.core.entity.common.AccessControlEntity
import com.e1c.g5rt.appengine.core.entity.common.Entity
import com.e1c.g5rt.appengine.core.entity.common.EntityType

interface AccessControlService {
    /** Checks the privilege on a whole type. */
    fun checkAccess(type: EntityType, privilege: IPrivilege)

    /** Checks the privilege on one entity. */
    fun checkAccess(entity: Entity, privilege: IPrivilege)

    /** Checks the operation on the rows of [entity]'s view that [where] selects under [tableAlias]. */
    fun checkAccess(
        entity: AccessControlEntity,
        operation: ViewOperation,
        where: IExpression?,
        tableAlias: ShortName?,
        parameters: Map<ShortName, Any?>,
    )

    fun checkPrivilege(entity: Entity, privilege: IPrivilege, silent: Boolean)

    /** A scope for code run on behalf of the current user; closing it ends the scope. */
    fun accessScope(): AutoCloseable

    /** A scope in which access restrictions are not applied; closing it ends the scope. */
    fun privilegedMode(): AutoCloseable
}

/** Allows everything; its scopes change nothing. */
class AccessControlManager : AccessControlService {
    override fun checkAccess(type: EntityType, privilege: IPrivilege) {}

    override fun checkAccess(entity: Entity, privilege: IPrivilege) {}

    override fun checkAccess(
        entity: AccessControlEntity,
        operation: ViewOperation,
        where: IExpression?,
        tableAlias: ShortName?,
        parameters: Map<ShortName, Any?>,
    ) {}

    override fun checkPrivilege(entity: Entity, privilege: IPrivilege, silent: Boolean) {}

    override fun accessScope(): AutoCloseable = AutoCloseable {}

    override fun privilegedMode(): AutoCloseable = AutoCloseable {}
}
