package com.e1c.g5rt.appengine.informationregister.runtime.internal

/**
 * Converts a key part value to string representation.
 */
object KeyPartToString : (Any) -> CharSequence {
    /**
     * Returns the string representation of the value.
     *
     * @param value value to convert.
     * @return string value.
     */
    override fun invoke(value: Any): CharSequence = value.toString()
}
