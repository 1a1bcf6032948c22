package com.e1c.g5rt.appengine.informationregister.runtime.exceptions

import com.e1c.g5rt.appengine.informationregister.runtime.internal.IMessageList
import com.e1c.g5rt.eventlog.clientapi.EventImportance
import com.e1c.g5rt.eventlog.clientapi.EventImportanceValue
import com.e1c.g5rt.exceptions.model.IExceptionForSupportEngineer

/**
 * Исключение регистра сведений - значение поля не соответствует отбору.
 *
 */
@EventImportanceValue(EventImportance.MINOR)
class InformationRegisterRecordDoesntMatchFilterException(recordIndex: Int, field: String, value: String, expectedValue: String) : RuntimeException(IMessageList.getMessageList().record_doesnt_match_filter(value, field, recordIndex, expectedValue)), IExceptionForSupportEngineer
