// Stand-in for the host platform's table view (a stored table with its fields and key).
package com.e1c.g5.datalayer.views;

import com.e1c.g5rt.types.utils.QName;
import com.e1c.g5rt.utils.common.LangAlias;

import java.util.List;

public interface ITableView extends INamedView {
  QName getName(LangAlias lang);

  List<IField> getFields();

  List<ITableField> getKeyFields();
}
