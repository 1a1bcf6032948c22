// Stand-in for the host platform's blob storage identifier.
package com.e1c.g5rt.blobstorage.api

data class BlobId(val id: String) {
    companion object {
        val EMPTY = BlobId("")
    }
}
