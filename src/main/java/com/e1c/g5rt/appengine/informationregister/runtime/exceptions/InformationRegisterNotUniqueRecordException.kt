/*
 * Reports information register records that are not unique. Each public constructor picks the
 * localized message for one case and hands it, with an optional cause, to the private constructor.
 */
package com.e1c.g5rt.appengine.informationregister.runtime.exceptions

import com.e1c.g5rt.appengine.informationregister.runtime.internal.IMessageList
import com.e1c.g5rt.eventlog.clientapi.EventImportance
import com.e1c.g5rt.eventlog.clientapi.EventImportanceValue
import com.e1c.g5rt.exceptions.model.IExceptionForSupportEngineer

/**
 * Исключение регистра сведений - неуникальные записи.
 *
 */
@EventImportanceValue(EventImportance.MINOR)
class InformationRegisterNotUniqueRecordException private constructor(message: String, cause: Throwable? = null) : RuntimeException(message, cause), IExceptionForSupportEngineer {

    /**
     * This is the case where writing the set to the database would break uniqueness. The cause is
     * optional.
     */
    constructor(cause: Throwable? = null) : this(IMessageList.getMessageList().not_unique_records_after_write(), cause)
    constructor(index1: Int, index2: Int) : this(IMessageList.getMessageList().not_unique_records_in_record_set(index1, index2))
    constructor(index1: Int) : this(IMessageList.getMessageList().not_unique_records_in_record_set_and_register(index1))
}
