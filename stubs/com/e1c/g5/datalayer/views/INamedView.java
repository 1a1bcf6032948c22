// Stand-in for the host platform's named data-layer view.
package com.e1c.g5.datalayer.views;

import com.e1c.g5.datalayer.misc.LongName;

public interface INamedView {
  LongName getName();
}
