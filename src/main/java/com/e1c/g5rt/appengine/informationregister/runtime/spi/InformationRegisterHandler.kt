/*
 * Declares the operations an implementation supplies to write or delete a set of information
 * register records.
 */
package com.e1c.g5rt.appengine.informationregister.runtime.spi

import com.e1c.g5rt.appengine.core.runtime.api.RuntimeQualifier
import com.e1c.g5rt.appengine.informationregister.runtime.InformationRegisterRecordArray

@RuntimeQualifier
interface InformationRegisterHandler {
    /**
     * Array<out Any> accepts arrays of any element type, such as Array<String>.
     */
    fun writeRecord(records: InformationRegisterRecordArray, replacing: Boolean, args: Array<out Any>)
    fun deleteRecord(records: InformationRegisterRecordArray, replacing: Boolean, args: Array<out Any>)
}
