// Stand-in for the host platform's migration control.
package com._1c.dmf.model.changes

import com._1c.dmf.model.ControlStaticInfo

abstract class Control(val staticInfo: ControlStaticInfo, val isCritical: Boolean)
