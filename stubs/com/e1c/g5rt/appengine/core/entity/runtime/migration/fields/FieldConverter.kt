// Stand-in for the host platform's entity field converter (the data layer's field converter under the entity runtime's name).
package com.e1c.g5rt.appengine.core.entity.runtime.migration.fields

import com.e1c.g5rt.datalayer.migration.comparison.converters.IFieldConverter

interface FieldConverter : IFieldConverter
