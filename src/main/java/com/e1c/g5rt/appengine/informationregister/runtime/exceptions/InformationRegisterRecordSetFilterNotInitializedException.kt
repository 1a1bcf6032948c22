package com.e1c.g5rt.appengine.informationregister.runtime.exceptions

import com.e1c.g5rt.appengine.informationregister.runtime.internal.IMessageList
import com.e1c.g5rt.eventlog.clientapi.EventImportance
import com.e1c.g5rt.eventlog.clientapi.EventImportanceValue
import com.e1c.g5rt.exceptions.model.IExceptionForSupportEngineer

/**
 *
 * Исключение набора записей регистра сведений - не инициализирован отбор.
 */
@EventImportanceValue(EventImportance.MINOR)
class InformationRegisterRecordSetFilterNotInitializedException : RuntimeException(IMessageList.getMessageList().filter_not_initialized()), IExceptionForSupportEngineer
