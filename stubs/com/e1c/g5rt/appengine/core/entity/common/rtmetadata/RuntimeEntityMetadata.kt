// Stand-in for the host platform's runtime metadata keys of entities.
package com.e1c.g5rt.appengine.core.entity.common.rtmetadata

import com.e1c.g5rt.appengine.core.rtmetadata.api.IRtMetadataProvider
import com.e1c.g5rt.appengine.core.rtmetadata.api.RtMetadataKey
import com.e1c.g5rt.types.IG5Type

object RuntimeEntityMetadata {
    val MD_KEY = RtMetadataKey("entity")
}

/** Parameter names of an entity type's handlers, by handler name. */
class ICustomHandlersMetadata(val handlers: Map<String, List<String>>) {
    companion object {
        val MD_KEY = RtMetadataKey("handlers")

        fun getHandlersMetadata(provider: IRtMetadataProvider, type: IG5Type): ICustomHandlersMetadata =
            provider.getRtMetadata(MD_KEY.createChild(type)) as ICustomHandlersMetadata? ?: ICustomHandlersMetadata(emptyMap())
    }
}
