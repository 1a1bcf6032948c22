// Stand-in for the host platform's metadata-defined types.
package com.e1c.g5rt.appengine.core.mdd.common.types

import com.e1c.g5rt.types.IG5Type

interface MetadataType : IG5Type {
    val uniqueId: String
}

interface MddType : MetadataType
