// Stand-in for the host platform's runtime metadata.
package com.e1c.g5rt.appengine.core.rtmetadata.api

data class RtMetadataKey(val name: String, val owner: Any? = null) {
    fun createChild(owner: Any): RtMetadataKey = RtMetadataKey(name, owner)
}

class RtMetadataSnapshot(private val entries: Map<RtMetadataKey, Any>) {
    fun get(key: RtMetadataKey): Any? = entries[key]
}

fun interface IRtMetadataProvider {
    fun getRtMetadata(key: RtMetadataKey): Any?
}

fun interface IRtMetadataResolver {
    fun createProvider(snapshot: RtMetadataSnapshot): IRtMetadataProvider
}
