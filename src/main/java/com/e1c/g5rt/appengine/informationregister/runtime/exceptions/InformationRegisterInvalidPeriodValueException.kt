package com.e1c.g5rt.appengine.informationregister.runtime.exceptions

import com.e1c.g5rt.appengine.informationregister.runtime.internal.IMessageList
import com.e1c.g5rt.eventlog.clientapi.EventImportance
import com.e1c.g5rt.eventlog.clientapi.EventImportanceValue
import com.e1c.g5rt.exceptions.model.IExceptionForSupportEngineer

/**
 * Исключение регистра сведений - значение поля "Период" недопустимое.
 *
 */
@EventImportanceValue(EventImportance.MINOR)
class InformationRegisterInvalidPeriodValueException(recordIndex: Int, value: String) : RuntimeException(IMessageList.getMessageList().invalid_period_value(value, recordIndex)), IExceptionForSupportEngineer
