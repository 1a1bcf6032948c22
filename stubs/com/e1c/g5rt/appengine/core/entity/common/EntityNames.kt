// Stand-in for the host platform's standard attribute names.
package com.e1c.g5rt.appengine.core.entity.common

import com.e1c.g5rt.types.utils.QName
import com.e1c.g5rt.types.utils.QNames

val KEY_HASH_ATTRIBUTE_NAME: QNames = QNames.of("ХешКлюча", "KeyHash")

val EXCLUDED_FILTER_ATTRIBUTE_NAME: QNames = KEY_HASH_ATTRIBUTE_NAME

object StandardAttributeNames {
    val PERIOD_FIELD_NAME: QNames = QNames.of("Период", "Period")
    val PERIOD_END_ATTRIBUTE_NAME: QNames = QNames.of("КонецПериода", "PeriodEnd")
    val RECORD_KEY_ATTRIBUTE_NAME: QNames = QNames.of("КлючЗаписи", "RecordKey")
}

object EntityFields {
    val PERIOD: QNames = StandardAttributeNames.PERIOD_FIELD_NAME
    val RECORDER: QNames = QNames.of("Регистратор", "Recorder")
}

object EntityConstants {
    val PERIOD_FIELD: QNames = StandardAttributeNames.PERIOD_FIELD_NAME
    val TIME: QName = QName.of("Time")
}
