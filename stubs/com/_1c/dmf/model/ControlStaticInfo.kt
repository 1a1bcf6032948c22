// Stand-in for the host platform's migration control description.
package com._1c.dmf.model

class ControlStaticInfo(val code: String, private val parameters: List<Any>) {
    fun getParameters(): List<Any> = parameters

    override fun toString(): String = "$code$parameters"
}
