// Stand-in for the host platform's view lookup.
package com.e1c.g5.datalayer.views;

import com.e1c.g5.datalayer.misc.LongName;

public interface IViewProvider {
  INamedView getView(LongName name);
}
