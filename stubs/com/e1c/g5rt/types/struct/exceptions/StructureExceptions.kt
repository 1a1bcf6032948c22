// Stand-in for the host platform's structure exceptions.
package com.e1c.g5rt.types.struct.exceptions

import com.e1c.g5rt.types.struct.layout.IStructureLayout

class IncompatibleValueTypeException(field: IStructureLayout.Field, value: Any) :
    RuntimeException("Value $value of ${value.javaClass.simpleName} cannot be assigned to field ${field.names()}")

class FieldFacetsViolationsException(field: IStructureLayout.Field, val violations: List<String>) :
    RuntimeException("Field ${field.names()}: ${violations.joinToString("; ")}")
