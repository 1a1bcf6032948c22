// Stand-in for the host program's register definitions: an information register described in code.
package com.e1c.g5rt.appengine.host

import com.e1c.g5rt.appengine.informationregister.common.rtmetadata.InformationRegisterPeriodMetadata.Periodicity
import com.e1c.g5rt.types.IG5Type
import com.e1c.g5rt.types.utils.QNames

class FieldDescription(ruName: String, enName: String, val type: IG5Type) {
    val names: QNames = QNames.of(ruName, enName)
}

class RegisterDescription(
    ruName: String,
    enName: String,
    val periodicity: Periodicity = Periodicity.NON_PERIODIC,
    val dimensions: List<FieldDescription>,
    val resources: List<FieldDescription>,
    val writeHandlerParameters: List<String> = emptyList(),
) {
    val names: QNames = QNames.of(ruName, enName)
}
