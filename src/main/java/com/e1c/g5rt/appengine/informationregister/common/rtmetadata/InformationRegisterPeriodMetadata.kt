package com.e1c.g5rt.appengine.informationregister.common.rtmetadata

import com.e1c.g5rt.appengine.core.entity.common.model.EntityProperty
import com.e1c.g5rt.types.IG5Type
import com.e1c.g5rt.types.base.G5DateTimeType
import com.e1c.g5rt.types.utils.QNames

/** The Period property of a register's record, with the register's periodicity. */
class InformationRegisterPeriodMetadata(
    qNames: QNames,
    type: IG5Type,
    val periodicity: Periodicity,
) : EntityProperty(qNames, type) {
    /** Declared from finest to coarsest: migrations compare the ordinals. */
    enum class Periodicity(val periodType: IG5Type?) {
        NON_PERIODIC(null),
        SECOND(G5DateTimeType),
        DAY(G5DateTimeType),
        MONTH(G5DateTimeType),
        QUARTER(G5DateTimeType),
        YEAR(G5DateTimeType),
    }
}
