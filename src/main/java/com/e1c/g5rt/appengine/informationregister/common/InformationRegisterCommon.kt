package com.e1c.g5rt.appengine.informationregister.common

import com.e1c.g5rt.appengine.core.accesscontrol.common.IPrivilege
import com.e1c.g5rt.types.utils.QNames

enum class InformationRegisterPrivilege : IPrivilege {
    READ,
    UPDATE,
}

object InformationRegisterCommon {
    /** Lock space term of a periodic register's dimension locks. */
    const val PERIOD_TERM = "Period"

    object Handlers {
        val WRITE: QNames = QNames.of("ПриЗаписи", "OnWrite")
    }
}
