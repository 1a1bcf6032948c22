// Stand-in for the host platform's composite view attribute that is not a column of its own.
package com.e1c.g5.datalayer.views.impl

import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5rt.types.IG5Type
import com.e1c.g5rt.types.utils.QNames

// Its type domain is a structural type; in queries it stands for the view's key fields together.
class AttributeFieldData(name: ShortName, names: QNames? = null, typeDomain: IG5Type) : FieldData(name, names, typeDomain)
