// Stand-in for the host platform's migration parameter pointer.
package com._1c.dmf.comparator.parametersholders

interface IParameterPointer<H, M, C, V> {
    fun isPresent(context: C, holder: H): Boolean

    fun value(context: C, holder: H): V

    companion object {
        fun <H, M, C, V> createParameterPointer(
            isPresent: (C, H) -> Boolean,
            value: (C, H) -> V,
        ): IParameterPointer<H, M, C, V> = object : IParameterPointer<H, M, C, V> {
            override fun isPresent(context: C, holder: H): Boolean = isPresent(context, holder)

            override fun value(context: C, holder: H): V = value(context, holder)
        }
    }
}
