// Stand-in for the host platform's data-layer source SPI.
package com.e1c.g5rt.appengine.core.datalayer.runtime.spi

import com.e1c.g5.datalayer.views.ITableView
import com.e1c.g5rt.appengine.core.rtmetadata.api.RtMetadataSnapshot
import com.e1c.g5rt.types.IG5Type

/** Gives the data layer the table view of an entity type it serves, or null for other types. */
fun interface DataLayerSource {
    fun getView(type: IG5Type, snapshot: RtMetadataSnapshot): ITableView?
}
