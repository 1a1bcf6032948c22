// Stand-in for the host platform's BSL provider SPI.
package com.e1c.g5rt.appengine.core.bsl.runtime.spi

fun interface BslProvider {
    fun get(): Any
}
