// Stand-in for the host platform's access privilege marker.
package com.e1c.g5rt.appengine.core.accesscontrol.common

interface IPrivilege
