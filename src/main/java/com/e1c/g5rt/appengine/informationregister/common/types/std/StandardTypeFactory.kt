package com.e1c.g5rt.appengine.informationregister.common.types.std

import com.e1c.g5rt.types.IG5Type
import com.e1c.g5rt.types.IG5TypeSetSource

object StandardTypeFactory {
    /** The type of a value taken from the source: its only type, or the whole set when it has several. */
    fun create(source: IG5TypeSetSource): IG5Type {
        val typeSet = source.typeSet()
        return typeSet.types().singleOrNull() ?: typeSet
    }
}
