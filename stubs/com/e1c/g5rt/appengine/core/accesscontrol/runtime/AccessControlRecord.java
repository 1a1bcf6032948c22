// Stand-in for the host platform's access-controlled record.
package com.e1c.g5rt.appengine.core.accesscontrol.runtime;

import com.e1c.g5rt.appengine.core.accesscontrol.common.IPrivilege;
import com.e1c.g5rt.bytes.ByteString;
import com.e1c.g5rt.types.struct.G5Structure;

public interface AccessControlRecord {
  G5Structure getForPrivilege(IPrivilege privilege);

  ByteString getDigest();
}
