/*
 * Holds the shared ShortName "EntityIds", which RecordSetWriter uses as a table alias.
 */
package com.e1c.g5rt.appengine.informationregister.runtime.internal

import com.e1c.g5.datalayer.misc.ShortName

object EntityIdsNames {
    val ENTITY_IDS_NAME: ShortName = ShortName.unqualified("EntityIds")
}
