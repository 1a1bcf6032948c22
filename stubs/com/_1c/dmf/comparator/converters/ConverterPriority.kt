// Stand-in for the host platform's converter priority.
package com._1c.dmf.comparator.converters

/** Converters run in declaration order of their priority. */
enum class ConverterPriority {
    POST,
}
