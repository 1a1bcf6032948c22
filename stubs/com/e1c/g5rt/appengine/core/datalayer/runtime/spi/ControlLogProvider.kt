// Stand-in for the host platform's migration control-log SPI.
package com.e1c.g5rt.appengine.core.datalayer.runtime.spi

import com._1c.dmf.model.ControlStaticInfo
import com.e1c.g5rt.appengine.core.runtime.api.UpdateLogRecord

interface ControlLogProvider {
    fun createLogRecords(controlStaticInfo: ControlStaticInfo, controlResults: Collection<List<*>>): List<UpdateLogRecord>
}
