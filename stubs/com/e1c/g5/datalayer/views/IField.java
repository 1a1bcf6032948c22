// Stand-in for the host platform's view field.
package com.e1c.g5.datalayer.views;

import com.e1c.g5.datalayer.misc.ShortName;
import com.e1c.g5rt.types.IG5Type;
import com.e1c.g5rt.types.utils.QName;
import com.e1c.g5rt.utils.common.LangAlias;

public interface IField {
  ShortName getName();

  QName getName(LangAlias lang);

  IG5Type getTypeDomain();
}
