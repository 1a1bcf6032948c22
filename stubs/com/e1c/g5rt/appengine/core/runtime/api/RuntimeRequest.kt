// Stand-in for the host platform's runtime request and layout resolution.
package com.e1c.g5rt.appengine.core.runtime.api

import com.e1c.g5rt.appengine.core.rtmetadata.api.RtMetadataSnapshot
import com.e1c.g5rt.types.struct.IG5StructuralType
import com.e1c.g5rt.types.struct.layout.IStructuralTypeRuntimeSupport
import com.e1c.g5rt.types.struct.layout.IStructureLayoutExProvider
import com.e1c.g5rt.utils.common.LangAlias

interface RuntimeRequest {
    val langAlias: LangAlias
}

interface RuntimeEnvironment : RuntimeRequest

fun interface RuntimeManager {
    fun createProvider(snapshot: RtMetadataSnapshot): IStructureLayoutExProvider
}

typealias LayoutResolver = RuntimeManager

interface RuntimeSupportResolver {
    fun interface RuntimeComponentProvider {
        fun createRuntimeSupport(type: IG5StructuralType, mdSnapshot: RtMetadataSnapshot): IStructuralTypeRuntimeSupport?
    }
}

typealias RuntimeComponentProvider = RuntimeSupportResolver.RuntimeComponentProvider
