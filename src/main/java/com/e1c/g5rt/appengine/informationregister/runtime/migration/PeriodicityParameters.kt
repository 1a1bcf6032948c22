/*
 * Holds named parameter pointers created once when the object initializes, which the converter and
 * predicates use to read register parameters. Each !! throws during initialization if param
 * returns null.
 */
package com.e1c.g5rt.appengine.informationregister.runtime.migration

import com.e1c.g5rt.appengine.informationregister.common.rtmetadata.InformationRegisterPeriodMetadata.Periodicity
import com.e1c.g5rt.datalayer.migration.comparison.parameterholders.NamedG5ParameterPointer

object PeriodicityParameters {

    /**
     * Pointer to the "periodicity" parameter.
     */
    val periodicityPointer: NamedG5ParameterPointer<Periodicity> =
        NamedG5ParameterPointer.param("periodicity")!!

    /**
     * Pointer to the "informationRegister" parameter.
     */
    val informationRegisterPointer: NamedG5ParameterPointer<Any?> =
        NamedG5ParameterPointer.param("informationRegister")!!
}
